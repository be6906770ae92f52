/*
 * Resolves a requested language tag to one in a given list. candidates builds ordered fallbacks,
 * and installed returns the first match in the list's own spelling, or null if none matches.
 */
package com.belrarel.maozhizhi.domain

object LocalVoiceLanguage {
    private fun normalize(value: String): String = value.replace('_', '-').lowercase()

    fun candidates(requested: String): List<String> = when {
        requested.startsWith("zh", true) || requested.startsWith("cmn", true) -> when {
            // A tag containing TW, Hant or HK in any case gets Traditional Chinese fallbacks, and
            // other Chinese tags get Simplified ones.
            requested.contains("TW", true) || requested.contains("Hant", true) || requested.contains("HK", true) ->
                listOf("cmn-Hant-TW", "zh-Hant-TW", "zh-TW")
            else -> listOf("cmn-Hans-CN", "zh-Hans-CN", "zh-CN")
        }
        else -> listOf(requested, "en-US").distinct()
    }

    fun installed(requested: String, languages: List<String>): String? =
        (sequenceOf(requested) + candidates(requested).asSequence())
            .firstNotNullOfOrNull { candidate ->
                languages.firstOrNull { normalize(it) == normalize(candidate) }
            }
}
