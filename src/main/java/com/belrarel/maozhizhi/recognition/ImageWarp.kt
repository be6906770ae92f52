/*
 * Maps a four-corner region of an ARGB pixel array onto a rectangular output array. isConvex
 * checks the corners and targetSize picks the output dimensions. warp then visits every output
 * pixel, passes its normalized position to QuadProjection.map, and bilinearly samples the source
 * at the point returned. Output pixels are always fully opaque.
 */
package com.belrarel.maozhizhi.recognition

import com.belrarel.maozhizhi.domain.NormalizedPoint
import com.belrarel.maozhizhi.domain.QuadProjection
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Pure pixel mapping used for handheld perspective correction.
 * Source normalized coordinates use x to the right and y from top to bottom.
 */
object ImageWarp {
    /**
     * Requires exactly four finite points inside the unit square. Every consecutive turn must have
     * a cross product above 1e-5. With y pointing down, (0,0)→(1,0)→(1,1) gives +1, which is a
     * clockwise order on screen. Reversed order and collinear corners fail.
     */
    fun isConvex(corners: List<NormalizedPoint>): Boolean {
        if (corners.size != 4) return false
        if (corners.any { !it.x.isFinite() || !it.y.isFinite() || it.x !in 0.0..1.0 || it.y !in 0.0..1.0 }) {
            return false
        }
        return (0 until 4).all { index ->
            val a = corners[index]
            val b = corners[(index + 1) % 4]
            val c = corners[(index + 2) % 4]
            val cross =
                (b.x - a.x) * (c.y - b.y) -
                    (b.y - a.y) * (c.x - b.x)
            cross > 0.00001
        }
    }

    fun targetSize(
        corners: List<NormalizedPoint>,
        width: Int,
        height: Int,
    ): Pair<Int, Int> {
        // Distances are measured in source pixels, not normalized units, so the output keeps the
        // photo's scale.
        fun distance(
            start: NormalizedPoint,
            end: NormalizedPoint,
        ): Double {
            val (ax, ay) = start.scaled(width, height)
            val (bx, by) = end.scaled(width, height)
            return hypot(bx - ax, by - ay)
        }
        // The longer of each pair of opposite edges is used, and each side is clamped to the range
        // 1 to 4000.
        val targetWidth = maxOf(distance(corners[0], corners[1]), distance(corners[3], corners[2]))
        val targetHeight = maxOf(distance(corners[0], corners[3]), distance(corners[1], corners[2]))
        return targetWidth.roundToInt().coerceIn(1, 4_000) to targetHeight.roundToInt().coerceIn(1, 4_000)
    }

    private fun NormalizedPoint.scaled(
        width: Int,
        height: Int,
    ) = x * width to y * height

    fun warp(
        pixels: IntArray,
        width: Int,
        height: Int,
        corners: List<NormalizedPoint>,
        outWidth: Int,
        outHeight: Int,
    ): IntArray {
        val output = IntArray(outWidth * outHeight)
        for (y in 0 until outHeight) {
            for (x in 0 until outWidth) {
                // The +0.5 samples at pixel centers, and the −0.5 below turns the mapped point
                // back into pixel-index coordinates.
                val u = (x + 0.5) / outWidth
                val v = (y + 0.5) / outHeight
                val point = QuadProjection.map(u, v, corners)
                output[y * outWidth + x] = sample(
                    pixels,
                    width,
                    height,
                    point.x * width - 0.5,
                    point.y * height - 0.5,
                )
            }
        }
        return output
    }

    private fun sample(
        pixels: IntArray,
        width: Int,
        height: Int,
        x: Double,
        y: Double,
    ): Int {
        // Coordinates past the border clamp to edge pixels. For x = −0.3, x0 is 0 and fx is
        // coerced from −0.3 to 0.
        val x0 = floor(x).toInt().coerceIn(0, width - 1)
        val y0 = floor(y).toInt().coerceIn(0, height - 1)
        val x1 = (x0 + 1).coerceAtMost(width - 1)
        val y1 = (y0 + 1).coerceAtMost(height - 1)
        val fx = (x - x0).coerceIn(0.0, 1.0)
        val fy = (y - y0).coerceIn(0.0, 1.0)
        // Masking to the low byte pulls one channel out of each shifted ARGB value.
        fun lerp(
            a: Int,
            b: Int,
            t: Double,
        ) = (a and 0xff) * (1 - t) + (b and 0xff) * t
        // Each horizontal blend is rounded to an integer before the vertical blend is applied.
        val topRed = lerp(pixels[y0 * width + x0] shr 16, pixels[y0 * width + x1] shr 16, fx).roundToInt()
        val topGreen = lerp(pixels[y0 * width + x0] shr 8, pixels[y0 * width + x1] shr 8, fx).roundToInt()
        val topBlue = lerp(pixels[y0 * width + x0], pixels[y0 * width + x1], fx).roundToInt()
        val bottomRed = lerp(pixels[y1 * width + x0] shr 16, pixels[y1 * width + x1] shr 16, fx).roundToInt()
        val bottomGreen = lerp(pixels[y1 * width + x0] shr 8, pixels[y1 * width + x1] shr 8, fx).roundToInt()
        val bottomBlue = lerp(pixels[y1 * width + x0], pixels[y1 * width + x1], fx).roundToInt()
        val channels =
            listOf(
                topRed * (1 - fy) + bottomRed * fy,
                topGreen * (1 - fy) + bottomGreen * fy,
                topBlue * (1 - fy) + bottomBlue * fy,
            ).map { it.roundToInt().coerceIn(0, 255) }
        // Alpha is forced to 0xff, so any source transparency is dropped.
        return 0xff000000.toInt() or (channels[0] shl 16) or (channels[1] shl 8) or channels[2]
    }
}
