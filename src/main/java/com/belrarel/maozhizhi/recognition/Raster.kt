/*
 * Wraps row-major ARGB pixels, indexed y*width+x, and reads a photographed stitch chart from them.
 * linePeaks finds grid lines as rows or columns dense with dark pixels. classify inspects the area
 * between such lines and maps its dark stroke to a Stitch.
 */
package com.belrarel.maozhizhi.recognition

import com.belrarel.maozhizhi.domain.Stitch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class Raster(val width: Int, val height: Int, private val pixels: IntArray) {
    /** 按 30/59/11 权重换算的灰度值。 */
    fun gray(x: Int, y: Int): Int {
        val c = pixels[y * width + x]
        return (((c shr 16) and 255) * 30 + ((c shr 8) and 255) * 59 + (c and 255) * 11) / 100
    }
    /** 找出暗像素占比超过阈值的连续行/列，返回每段的中点。 */
    fun linePeaks(vertical: Boolean): List<Int> {
        val limit = if (vertical) width else height
        val span = if (vertical) height else width
        // Caps sampling at about 600 points per line, so a span of 1800 gives step 3.
        val step = max(1, span / 600)
        val density = DoubleArray(limit) { index ->
            var dark = 0
            var total = 0
            var p = 0
            while (p < span) { if ((if (vertical) gray(index, p) else gray(p, index)) < 170) dark++; total++; p += step }
            dark.toDouble() / total
        }
        val peaks = mutableListOf<Int>()
        var start: Int? = null
        // Letting index reach limit closes a run that touches the last line. A run over 10..14
        // ends at index 15 and yields (10+14)/2 = 12.
        for (index in 0..limit) if (index < limit && density[index] > .48) { if (start == null) start = index } else if (start != null) { peaks += (start + index - 1) / 2; start = null }
        return peaks
    }
    /** 根据格内深色笔画的形状判断针法：横向为 PURL，纵向或空白为 KNIT。 */
    fun classify(x0: Int, y0: Int, x1: Int, y1: Int): Stitch {
        if (x1 <= x0 || y1 <= y0 || x0 !in 0 until width || y0 !in 0 until height || x1 !in 1 until width || y1 !in 1 until height) return Stitch.UNKNOWN
        val gray = mutableListOf<Int>(); var redInk = 0
        for (y in y0 until y1) for (x in x0 until x1) {
            gray += gray(x, y)
            val p = pixels[y * width + x]
            val r = (p shr 16) and 255; val g = (p shr 8) and 255; val b = p and 255
            if (r - g > 40 && r - b > 30) redInk++
        }
        // Reddish pixels, at least 2 or area/80 (5 in a 20x20 cell), make the cell UNKNOWN.
        if (redInk >= max(2, gray.size / 80)) return Stitch.UNKNOWN
        // The background is taken as the 90th-percentile gray.
        gray.sort(); val bg = gray[gray.size * 9 / 10]
        if (bg <= 125) return Stitch.UNKNOWN
        // Ink sits 40 below the background, capped at 175: a background of 230 gives 175, and 180
        // gives 140.
        val dark = min(175, bg - 40)
        val ink = mutableListOf<Pair<Int, Int>>()
        for (y in y0 until y1) for (x in x0 until x1) if (gray(x, y) < dark) ink += x to y
        if (ink.isEmpty()) return Stitch.KNIT
        if (ink.size < 2) return Stitch.UNKNOWN
        val minX = ink.minOf { it.first }; val maxX = ink.maxOf { it.first }; val minY = ink.minOf { it.second }; val maxY = ink.maxOf { it.second }
        val fill = ink.size.toDouble() / ((maxX - minX + 1).toDouble() * (maxY - minY + 1))
        // Sums of bounds are twice the centres, so the stroke centre must lie within 22.5% of the
        // cell width and 25% of its height from the cell centre.
        val centred = abs(minX + maxX - x0 - x1) < (x1 - x0) * .45 && abs(minY + maxY - y0 - y1) < (y1 - y0) * .50
        if (!centred || fill <= .45 || ink.size.toDouble() / gray.size >= .48) return Stitch.UNKNOWN
        val w = maxX - minX + 1; val h = maxY - minY + 1
        return when {
            // A 12x3 stroke in a 20x20 cell has ratio 4 and width 12 ≥ 5.6, so it is PURL.
            w.toDouble() / h >= 2.1 && w >= (x1 - x0) * .28 -> Stitch.PURL
            h.toDouble() / w >= 2.1 && h >= (y1 - y0) * .28 -> Stitch.KNIT
            else -> Stitch.UNKNOWN
        }
    }
}
