/*
 * Resolves an index to its element in items, then returns key of it.
 */
package com.belrarel.maozhizhi.ui

internal class ProgressPatternItemKeyAdapter(
    private val items: List<Int>,
    private val key: (Int) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
