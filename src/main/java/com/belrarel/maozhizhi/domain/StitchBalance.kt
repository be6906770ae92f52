/*
 * Holds a count of stitches consumed and a count of stitches produced.
 */
package com.belrarel.maozhizhi.domain

data class StitchBalance(val consumed: Int, val produced: Int)
