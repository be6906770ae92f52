/*
 * Maps stitch kinds to fill colours for the chart.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.ui.graphics.Color
import com.belrarel.maozhizhi.domain.Stitch

object StitchColors {
    val knit = Color(0xFFEDF2E5)
    val purl = Color(0xFFE9F1F5)
    val makeLeft = Color(0xFFE4A7BD)
    val makePurl = Color(0xFFDFE9D3)
    val neutral = Color(0xFFE5DFE6)

    /**
     * A colour from chartBackground wins first. Among the rest, only PURL and KNIT have their own
     * colour, and every other stitch uses neutral.
     */
    fun color(stitch: Stitch) = chartBackground(stitch) ?: when (stitch) {
        Stitch.PURL -> purl
        Stitch.KNIT -> knit
        else -> neutral
    }

    fun chartBackground(stitch: Stitch): Color? = when (stitch) {
        Stitch.MAKE_LEFT -> makeLeft
        Stitch.MAKE_PURL -> makePurl
        else -> null
    }

}
