/*
 * Holds a symbol's drawing kind, lean direction, variant flags and cable stitch counts.
 */
package com.belrarel.maozhizhi.ui

data class TechniqueMark(
    val kind: String,
    val lean: Int = 0,
    val double: Boolean = false,
    val purl: Boolean = false,
    val held: Int = 0,
    val moving: Int = 0,
    val front: Boolean = false,
)
