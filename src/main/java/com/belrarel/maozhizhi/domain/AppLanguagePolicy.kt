package com.belrarel.maozhizhi.domain

import java.util.Locale

/**
 * Maps ordered locale preference strings to one of the supported application language codes.
 */
public object AppLanguagePolicy {
    /** Supported application language codes. */
    public val codes: List<String> = listOf(
        "en", "zh-Hans", "zh-Hant", "ko", "ja", "ru", "es", "pt", "th",
        "hi", "fr", "ar", "de",
    )

    /**
     * Resolves an ordered preference list. `zh` tags with a Hant script or a TW/HK/MO region
     * resolve to Traditional Chinese, all other `zh-*` tags to Simplified Chinese, and when no
     * preference is supported the result is English.
     */
    public fun resolve(preferred: List<String>): String {
        for (raw in preferred) {
            // Underscores become hyphens so "zh_TW" and "zh-TW" split into the same subtags.
            val parts = raw.replace('_', '-').split('-')
            // Only the first subtag is matched, so "pt-BR" resolves to "pt". Empty or unsupported
            // entries fall through to the next preference.
            when (parts.first().lowercase()) {
                "zh" -> return when {
                    // Script subtags win over region, so "zh-Hans-HK" resolves to Simplified.
                    parts.any { it.equals("Hant", ignoreCase = true) } -> "zh-Hant"
                    parts.any { it.equals("Hans", ignoreCase = true) } -> "zh-Hans"
                    parts.any { it.uppercase() in setOf("TW", "HK", "MO") } -> "zh-Hant"
                    else -> "zh-Hans"
                }
                in codes -> return parts.first().lowercase()
            }
        }
        // Also the result for an empty list.
        return "en"
    }
}
