/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.belrarel.maozhizhi.ui

private class TechniquePickerKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
