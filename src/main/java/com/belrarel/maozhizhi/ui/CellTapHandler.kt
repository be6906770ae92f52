/*
 * Maps a tap on a grid of square cells, drawn after a label column, to a row and column index and
 * passes them to onCell.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.belrarel.maozhizhi.domain.Cell
import kotlin.math.floor

internal fun cellTapHandler(
    onCell: ((Int, Int) -> Unit)?,
    labelWidth: Float,
    cellSize: Float,
    columnOffset: Float,
    rows: List<List<Cell>>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { position ->
        if (onCell == null || position.x < labelWidth) return@detectTapGestures
        // For example, with labelWidth 40, cellSize 20, offset 2.5 and a tap at x 75: floor(1.75 +
        // 2.5) = 4.
        val column = floor(
            (position.x - labelWidth) / cellSize + columnOffset,
        ).toInt()
        val row = floor(position.y / cellSize).toInt()
        // Rows may differ in length, so the column is checked against the tapped row.
        if (row in rows.indices && column in rows[row].indices) {
            onCell(row, column)
        }
    }
}
