package com.belrarel.maozhizhi.domain

import org.json.JSONObject

/**
 * A missing key and an explicit JSON null both yield null instead of throwing.
 */
fun JSONObject.optStringOrNull(key: String): String? {
    return if (has(key) && !isNull(key)) getString(key) else null
}

fun JSONObject.optIntOrNull(key: String): Int? {
    return if (has(key) && !isNull(key)) getInt(key) else null
}
