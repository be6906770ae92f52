/*
 * Immutable repeated row range of the block numbered block, with optional restart stitches and
 * note.
 */
package com.belrarel.maozhizhi.domain

data class PackageSection(
    val block: Int,
    val firstRow: Int,
    val lastRow: Int,
    val repeats: Int,
    val restartStitches: Int? = null,
    val startNote: String? = null,
)
