package com.belrarel.maozhizhi.ui

/**
 * 作用:列表项的默认内容类型,始终返回 null。
 */
internal fun progressPatternItemContentTypeDefault(value: Any?): Nothing? = null
