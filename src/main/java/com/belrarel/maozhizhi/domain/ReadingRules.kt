/*
 * Mutable reading-direction flags; only circular is nullable, so it alone can stay unset.
 */
package com.belrarel.maozhizhi.domain

data class ReadingRules(
    var frontView: Boolean = true,
    var firstRowRightSide: Boolean = true,
    var firstRowRightToLeft: Boolean = true,
    var confirmed: Boolean = false,
    /** null 表示尚未设置。 */
    var circular: Boolean? = null
)
