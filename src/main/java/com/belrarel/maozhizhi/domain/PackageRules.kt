/*
 * Immutable view and first-row direction flags; circular is null unless given.
 */
package com.belrarel.maozhizhi.domain

data class PackageRules(
    val frontView: Boolean,
    val firstRowRightSide: Boolean,
    val firstRowRightToLeft: Boolean,
    val circular: Boolean? = null,
)
