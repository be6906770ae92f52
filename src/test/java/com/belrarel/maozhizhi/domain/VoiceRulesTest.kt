/*
 * Checks how LocalVoiceLanguage expands a request into candidate tags and picks an installed pack.
 * Also checks how VoiceSessionGate lets exactly one result through for the current attempt only.
 */
package com.belrarel.maozhizhi.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceRulesTest {
    @Test
    fun localLanguagesMatchInstalledPacksLoosely() {
        // Chinese requests expand to cmn, script and plain forms, with Hong Kong grouped into the
        // Traditional Taiwan set; other non-English tags gain en-US as a fallback.
        assertEquals(listOf("cmn-Hant-TW", "zh-Hant-TW", "zh-TW"), LocalVoiceLanguage.candidates("zh-HK"))
        assertEquals(listOf("cmn-Hans-CN", "zh-Hans-CN", "zh-CN"), LocalVoiceLanguage.candidates("cmn"))
        assertEquals(listOf("en-US"), LocalVoiceLanguage.candidates("en-US"))
        assertEquals(listOf("fr-FR", "en-US"), LocalVoiceLanguage.candidates("fr-FR"))
        // The exact request wins, then the candidates in order; case and '_' don't matter.
        assertEquals("zh-CN", LocalVoiceLanguage.installed("zh-CN", listOf("cmn-Hans-CN", "zh-CN")))
        assertEquals("ZH_hans_cn", LocalVoiceLanguage.installed("zh-CN", listOf("ZH_hans_cn")))
        // The installed spelling is returned as given, not normalized.
        assertEquals("en-us", LocalVoiceLanguage.installed("de-DE", listOf("en-us")))
        assertNull(LocalVoiceLanguage.installed("zh-TW", listOf("zh-CN", "en-US")))
    }

    @Test
    fun sessionGateTakesOneResultFromTheCurrentAttemptOnly() {
        val gate = VoiceSessionGate()
        val first = gate.begin()
        // accept consumes the attempt: it succeeds once, after which the attempt is no longer
        // current.
        assertTrue(gate.accept(first)); assertFalse(gate.accept(first)); assertFalse(gate.current(first))
        val second = gate.begin()
        assertFalse(gate.current(first)); assertTrue(gate.current(second))
        gate.invalidate()
        // invalidate voids the open attempt, and a new begin works again.
        assertFalse(gate.accept(second))
        assertTrue(gate.accept(gate.begin()))
    }
}
