package com.belrarel.maozhizhi.domain

/**
 * A point in image coordinates scaled to the unit square: x to the right, y from top to bottom.
 */
data class NormalizedPoint(val x: Double, val y: Double)
