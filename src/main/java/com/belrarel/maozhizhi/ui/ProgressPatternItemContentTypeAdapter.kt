/*
 * Resolves an index to its element in items, then returns contentType of it.
 */
package com.belrarel.maozhizhi.ui

internal class ProgressPatternItemContentTypeAdapter(
    private val items: List<Int>,
    private val contentType: (Int) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
