/*
 * Checks that CounterVoiceParser.parse matches command phrases at the end of a transcript, with
 * locale-dependent leniency. Also checks that locale maps language tags onto zh-TW, zh-CN or
 * en-US.
 */
package com.belrarel.maozhizhi.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CounterVoiceParserTest {
    @Test
    fun parsesCommandsAtTheEndOfAnUtterance() {
        // Leading filler and trailing punctuation are ignored; only the ending has to match.
        assertEquals(VoiceCommand.NEXT, CounterVoiceParser.parse("Okay, next row!", "en-US"))
        assertEquals(VoiceCommand.NEXT_GROUP, CounterVoiceParser.parse("next group", "en-US"))
        assertEquals(VoiceCommand.PREVIOUS_GROUP, CounterVoiceParser.parse("go to the previous group", "en-US"))
        assertEquals(VoiceCommand.PREVIOUS, CounterVoiceParser.parse("Back", "en-US"))
        assertEquals(VoiceCommand.UNDO, CounterVoiceParser.parse("undo", "zh-CN"))
        // Chinese phrases are recognized under an English locale too.
        assertEquals(VoiceCommand.NEXT, CounterVoiceParser.parse("下一行", "en-US"))
        // The longer phrase wins over a shorter one it ends with.
        assertEquals(VoiceCommand.PREVIOUS, CounterVoiceParser.parse("我们退回一行", "zh-CN"))
        assertEquals(VoiceCommand.NEXT_GROUP, CounterVoiceParser.parse("下一組", "zh-TW"))
        // Single words must be the whole transcript.
        assertNull(CounterVoiceParser.parse("come back", "en-US"))
        assertNull(CounterVoiceParser.parse("undo that", "en-US"))
        // Punctuation alone leaves nothing to match, so the result is null.
        assertNull(CounterVoiceParser.parse("?!", "en-US"))
        // Sound-alikes of the last character count only in Chinese locales.
        assertEquals(VoiceCommand.NEXT, CounterVoiceParser.parse("加一航", "zh-CN"))
        assertNull(CounterVoiceParser.parse("加一航", "en-US"))
        // Hong Kong and the Hant script map to zh-TW.
        assertEquals("zh-TW", CounterVoiceParser.locale("zh-Hant-HK"))
        assertEquals("zh-CN", CounterVoiceParser.locale("zh"))
        // Any language other than Chinese falls back to en-US.
        assertEquals("en-US", CounterVoiceParser.locale("fr"))
    }
}
