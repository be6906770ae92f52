/*
 * Maps a point in the unit square perspectively onto the quadrilateral given by four corners, so
 * (0,0), (1,0), (1,1) and (0,1) land on corners 0, 1, 2 and 3 in that order.
 */
package com.belrarel.maozhizhi.domain

import kotlin.math.abs

/**
 * 把归一化坐标透视映射到四个角点围成的四边形内。
 */
object QuadProjection {
    fun map(x: Double, y: Double, corners: List<NormalizedPoint>): NormalizedPoint {
        // Any other corner count returns the input point unchanged.
        if (corners.size != 4) return NormalizedPoint(x, y)
        val dx1 = corners[1].x - corners[2].x
        val dx2 = corners[3].x - corners[2].x
        val sumX = corners[0].x - corners[1].x + corners[2].x - corners[3].x
        val dy1 = corners[1].y - corners[2].y
        val dy2 = corners[3].y - corners[2].y
        val sumY = corners[0].y - corners[1].y + corners[2].y - corners[3].y
        val determinant = dx1 * dy2 - dx2 * dy1
        // A near-zero determinant drops the perspective terms, leaving an affine map that is exact
        // for parallelograms.
        val factorG = if (abs(determinant) < 1e-12) 0.0 else (sumX * dy2 - dx2 * sumY) / determinant
        val factorH = if (abs(determinant) < 1e-12) 0.0 else (dx1 * sumY - sumX * dy1) / determinant
        val a = corners[1].x - corners[0].x + factorG * corners[1].x
        val b = corners[3].x - corners[0].x + factorH * corners[3].x
        val c = corners[0].x
        val d = corners[1].y - corners[0].y + factorG * corners[1].y
        val e = corners[3].y - corners[0].y + factorH * corners[3].y
        val f = corners[0].y
        // Dividing by w gives the perspective effect; at (1,0), w is 1+factorG, which cancels the
        // numerator so the result is exactly corner 1.
        val w = factorG * x + factorH * y + 1.0
        return NormalizedPoint(
            (a * x + b * y + c) / w,
            (d * x + e * y + f) / w
        )
    }
}
