/*
 * Sets where a chart row's view starts horizontally when the current row changes. A saved offset
 * is used when moving back to an earlier row; otherwise grouped rows align to an edge of range.
 */
package com.belrarel.maozhizhi.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.belrarel.maozhizhi.domain.ChartLayout
import com.belrarel.maozhizhi.domain.KnittingProject

private fun updateRowPosition(
    project: KnittingProject,
    row: Int,
    prefs: SharedPreferences,
    width: Float,
    cell: Float,
    groupSize: Int,
    range: IntRange,
    previousRow: MutableState<Int?>,
    left: MutableFloatState,
    browse: MutableFloatState,
) {
    // The key is per project and row, so each row keeps its own saved offset.
    val key = "reading.${project.id}.$row"
    val previous = previousRow.value
    // A saved offset is only restored on first show or when moving back to an earlier row.
    val restored = when {
        previous != null && row >= previous -> null
        prefs.contains(key) -> prefs.getFloat(key, 0f)
        else -> null
    }
    // Only a strict move forward deletes the new row's saved offset, so it cannot be restored
    // later.
    if (previous != null && row > previous) {
        prefs.edit().remove(key).apply()
    }
    left.floatValue =
        ChartLayout.rowStart(
            project.chartRow(row),
            project.columns,
            width / cell,
            project.rightToLeft(row),
            restored ?: if (groupSize > 0) {
                // A right-to-left row puts the view's right edge just past range.last. For
                // example, range 10..19 with width / cell of 8 gives 19 + 1 - 8 = 12.
                if (project.rightToLeft(row)) range.last + 1 - width / cell else range.first.toFloat()
            } else {
                null
            },
        )
    previousRow.value = row
    // Any browse offset is cleared whenever a row is positioned.
    browse.floatValue = 0f
}
