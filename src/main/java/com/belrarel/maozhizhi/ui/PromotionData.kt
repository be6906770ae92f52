/*
 * Wraps a promotion catalog and a table of translated text, and reads strings in the chosen
 * language with English as the fallback.
 */
package com.belrarel.maozhizhi.ui

import org.json.JSONObject

internal class PromotionData(
    val catalog: JSONObject,
    val copy: JSONObject,
    val language: String,
) {
    /**
     * Drops catalog entries whose bundleID matches the listed one, ignoring case.
     */
    val apps = (0 until catalog.getJSONArray("apps").length())
        .map { index -> catalog.getJSONArray("apps").getJSONObject(index) }
        .filterNot { it.getString("bundleID").equals("com.belrarel.MaoZhiZhi", ignoreCase = true) }

    fun text(key: String): String {
        val table = copy.optJSONObject(language)
        // A missing language table or an empty value falls back to English, and getString throws
        // if English lacks the key.
        return table?.optString(key).orEmpty().ifEmpty { copy.getJSONObject("en").getString(key) }
    }

    fun localized(item: JSONObject, key: String): String {
        val node = item.getJSONObject(key)
        return node.optString(language).ifEmpty { node.optString("en") }
    }
}
