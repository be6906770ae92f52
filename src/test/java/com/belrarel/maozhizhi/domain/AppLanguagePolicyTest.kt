/*
 * Table-driven check of AppLanguagePolicy.resolve, using each preference list's text as the
 * failure message.
 */
package com.belrarel.maozhizhi.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class AppLanguagePolicyTest {
    @Test
    fun resolvesTheFirstSupportedPreferenceWithChineseScriptsAndRegions() {
        // A Hant script or a TW or HK region gives Traditional Chinese, while a Hans script
        // outranks an HK region. Case and underscores don't matter, empty or unsupported entries
        // are skipped, and en is the fallback.
        val cases = mapOf(
            listOf("zh-TW") to "zh-Hant", listOf("zh_HK") to "zh-Hant", listOf("zh-Hant-CN") to "zh-Hant",
            listOf("zh-Hans-HK") to "zh-Hans", listOf("zh-CN") to "zh-Hans", listOf("zh") to "zh-Hans",
            listOf("pt-BR") to "pt", listOf("AR-eg") to "ar", listOf("nl-NL", "", "de-AT", "fr") to "de",
            listOf("nl") to "en", emptyList<String>() to "en",
        )
        for ((preferred, code) in cases) assertEquals(preferred.toString(), code, AppLanguagePolicy.resolve(preferred))
        assertEquals(13, AppLanguagePolicy.codes.size)
    }
}
