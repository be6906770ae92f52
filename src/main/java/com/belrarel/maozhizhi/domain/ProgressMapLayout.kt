/*
 * Turns row counts into a clamped completion fraction, a marker position, and an evenly spaced
 * sample of row numbers.
 */
package com.belrarel.maozhizhi.domain

import kotlin.math.max
import kotlin.math.min

data class ProgressMapLayout(val totalRows: Int, val completedRows: Int) {
    val progress: Double get() = (completedRows.toDouble() / max(1, totalRows)).coerceIn(0.0, 1.0)
    /**
     * Marker is zero once completed; otherwise, with 10 rows and 3 completed, it is 1 - 3.5/10 =
     * 0.65.
     */
    val marker: Double get() = if (completedRows >= totalRows) 0.0 else 1.0 - ((max(0, completedRows) + 0.5) / max(1, totalRows))

    // Picks up to `limit` row numbers spread evenly from totalRows down to 1.
    fun sampledRows(limit: Int): List<Int> {
        val count = min(totalRows, max(1, limit))
        if (count <= 0) return emptyList()
        if (count == 1) return listOf(totalRows)
        // Integer division spaces the picks; 10 rows with count 4 gives 10, 7, 4, 1.
        return (0 until count).map { index -> totalRows - (index * (totalRows - 1)) / (count - 1) }
    }
}
