/*
 * Computes chart display geometry: the column a row view starts at and the size cells are drawn
 * at, with fitted and zoomed sizes capped at 56.
 */
package com.belrarel.maozhizhi.domain

import kotlin.math.max
import kotlin.math.min

object ChartLayout {
    fun occupiedColumns(cells: List<Cell>): IntRange? {
        val first = cells.indexOfFirst { !it.empty }
        if (first < 0) return null
        val last = cells.indexOfLast { !it.empty }
        return first..last
    }

    /** Right-to-left rows start so the last occupied column stays in view, otherwise at the first occupied column; an anchor overrides both and is clamped. */
    fun rowStart(
        cells: List<Cell>,
        columns: Int,
        visibleCount: Float,
        rightToLeft: Boolean,
        anchor: Float? = null,
    ): Float {
        val occupied = occupiedColumns(cells) ?: return 0f
        val visible = visibleCount.coerceAtLeast(1f)
        // Example: 10 columns, 4 visible and occupied columns 2..7 give min(6, 4) = 4;
        // right-to-left starts at 4, otherwise at 2, and an anchor of 9 clamps to 4.
        val maxStart = min(columns - visible, occupied.last + 1 - visible).coerceAtLeast(0f)
        val target = anchor ?: if (rightToLeft) maxStart else occupied.first.toFloat()
        return target.coerceIn(0f, maxStart)
    }

    fun cellSize(availableWidth: Double, columns: Int, preferred: Double, fit: Boolean) =
        if (fit && columns > 0) minOf(56.0, max(0.001, availableWidth) / columns) else preferred

    fun fittedSize(width: Double, height: Double, columns: Int, rows: Int): Double =
        minOf(cellSize(width, columns, 30.0, true), max(0.001, height) / max(1, rows))

    fun zoomedSize(size: Double, factor: Double, minimum: Double) = minOf(56.0, max(minimum, size * factor))
}
