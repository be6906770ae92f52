/*
 * Supplies a content-type function that returns null for every item.
 */
package com.belrarel.maozhizhi.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
