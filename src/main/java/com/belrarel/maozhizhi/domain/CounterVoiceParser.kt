/*
 * Turns a speech transcript into a VoiceCommand by matching it against fixed English and Chinese
 * phrase tables, and picks a speech locale tag from a language string. parse normalizes the
 * transcript and every phrase the same way, tries longer phrases first, and returns the command of
 * the first phrase that equals the transcript or, when not exact-only, ends it. Both tables are
 * searched whatever the locale; a Chinese locale only adds sound-alike variants.
 */
package com.belrarel.maozhizhi.domain

object CounterVoiceParser {
    /**
     * Any tag starting with zh maps to zh-TW when it contains Hant, TW or HK anywhere, else zh-CN;
     * zh-Hant-HK gives zh-TW, zh gives zh-CN, and fr-FR gives en-US.
     */
    fun locale(language: String): String =
        if (language.startsWith("zh")) {
            if (language.contains("Hant") || language.contains("TW") || language.contains("HK")) "zh-TW" else "zh-CN"
        } else {
            "en-US"
        }

    /**
     * An exact phrase must equal the whole normalized transcript; any other phrase may also match
     * as its ending.
     */
    private data class Phrase(val text: String, val command: VoiceCommand, val exact: Boolean = false)

    /**
     * Drops spaces and punctuation, so "Next Row!" becomes "nextrow"; Chinese characters count as
     * letters and are kept.
     */
    internal fun normalize(value: String): String =
        value.lowercase().filter { it.isLetterOrDigit() }

    fun parse(transcript: String, locale: String): VoiceCommand? {
        // Single words such as next and up are exact-only, so "step up" matches nothing instead of
        // giving PREVIOUS.
        val english = listOf(
            Phrase("next group", VoiceCommand.NEXT_GROUP),
            Phrase("previous group", VoiceCommand.PREVIOUS_GROUP),
            Phrase("next row", VoiceCommand.NEXT),
            Phrase("next line", VoiceCommand.NEXT),
            Phrase("add one row", VoiceCommand.NEXT),
            Phrase("one more row", VoiceCommand.NEXT),
            Phrase("plus one", VoiceCommand.NEXT),
            Phrase("next", VoiceCommand.NEXT, exact = true),
            Phrase("down", VoiceCommand.NEXT, exact = true),
            Phrase("forward", VoiceCommand.NEXT, exact = true),
            Phrase("continue", VoiceCommand.NEXT, exact = true),
            Phrase("advance", VoiceCommand.NEXT, exact = true),
            Phrase("previous row", VoiceCommand.PREVIOUS),
            Phrase("previous line", VoiceCommand.PREVIOUS),
            Phrase("go back", VoiceCommand.PREVIOUS),
            Phrase("row back", VoiceCommand.PREVIOUS),
            Phrase("minus one", VoiceCommand.PREVIOUS),
            Phrase("subtract one", VoiceCommand.PREVIOUS),
            Phrase("previous", VoiceCommand.PREVIOUS, exact = true),
            Phrase("prev", VoiceCommand.PREVIOUS, exact = true),
            Phrase("up", VoiceCommand.PREVIOUS, exact = true),
            Phrase("back", VoiceCommand.PREVIOUS, exact = true),
            Phrase("undo", VoiceCommand.UNDO, exact = true)
        )
        val chinese = listOf(
            Phrase("下一组", VoiceCommand.NEXT_GROUP),
            Phrase("上一组", VoiceCommand.PREVIOUS_GROUP),
            Phrase("下一組", VoiceCommand.NEXT_GROUP),
            Phrase("上一組", VoiceCommand.PREVIOUS_GROUP),
            Phrase("下一行", VoiceCommand.NEXT),
            Phrase("向下一行", VoiceCommand.NEXT),
            Phrase("下一排", VoiceCommand.NEXT),
            Phrase("往下", VoiceCommand.NEXT),
            Phrase("下", VoiceCommand.NEXT, exact = true),
            Phrase("继续", VoiceCommand.NEXT),
            Phrase("前进", VoiceCommand.NEXT),
            Phrase("加一行", VoiceCommand.NEXT),
            Phrase("加一排", VoiceCommand.NEXT),
            Phrase("再一行", VoiceCommand.NEXT),
            Phrase("上一行", VoiceCommand.PREVIOUS),
            Phrase("向上一行", VoiceCommand.PREVIOUS),
            Phrase("上一排", VoiceCommand.PREVIOUS),
            Phrase("往上", VoiceCommand.PREVIOUS),
            Phrase("上", VoiceCommand.PREVIOUS, exact = true),
            Phrase("回退", VoiceCommand.PREVIOUS),
            Phrase("退一行", VoiceCommand.PREVIOUS),
            Phrase("减一行", VoiceCommand.PREVIOUS),
            Phrase("减一排", VoiceCommand.PREVIOUS),
            Phrase("后退", VoiceCommand.PREVIOUS),
            Phrase("退回一行", VoiceCommand.PREVIOUS),
            Phrase("撤销", VoiceCommand.UNDO),
            Phrase("撤回", VoiceCommand.UNDO)
        )
        // Chinese locales also accept "行" phrases misheard with a sound-alike last character.
        val soundAlikes = if (locale.startsWith("zh")) {
            // For each phrase ending in 行, two exact-only variants replace that character with 航
            // or 杭 and keep the command, so 下一行 adds 下一航 and 下一杭.
            chinese.filter { it.text.endsWith("行") }.flatMap { phrase ->
                listOf("航", "杭").map { wrong -> Phrase(phrase.text.dropLast(1) + wrong, phrase.command, exact = true) }
            }
        } else {
            emptyList()
        }
        val normalized = normalize(transcript)
        // Longer phrases are tried first and equal lengths keep list order, because
        // sortedByDescending is stable; "please go back" becomes "pleasegoback" and matches go
        // back through its ending.
        return (chinese + english + soundAlikes).sortedByDescending { normalize(it.text).length }
            .firstOrNull { phrase ->
                val value = normalize(phrase.text)
                // "next row please" gives null because no phrase ends it. An empty or
                // punctuation-only transcript normalizes to "" and also gives null, because every
                // phrase is non-empty.
                normalized == value || (!phrase.exact && normalized.endsWith(value))
            }
            ?.command
    }
}
