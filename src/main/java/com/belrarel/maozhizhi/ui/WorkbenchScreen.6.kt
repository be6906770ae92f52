package com.belrarel.maozhizhi.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.Stitch

// Chart window: lays out the row-direction ribbon, the chart canvases and the column ruler,
// and forwards pinch zoom to onPinch.
@Composable
private fun ChartWindow(
    project: KnittingProject,
    animatedRow: Float,
    cellSize: Float,
    labelWidth: Float,
    displayColumns: Int,
    selectedColumns: List<Int>,
    reduceMotion: Boolean,
    onPinch: (Float) -> Unit,
) {
    val density = LocalDensity.current
    val spanHeight = if (project.threeRows) 3 else 1
    val groupOffset = if (project.threeRows) 1 else 0
    val current = project.currentRow
    // With no current row, the last row is the working row.
    val worktable = current ?: project.totalRows
    // Rows run top-down from the highest. For animatedRow 4.3 this is 7 downTo 2 (six rows); for
    // exactly 4.0 it is 6 downTo 2 (five rows).
    val visibleRows = ((kotlin.math.ceil(animatedRow).toInt() + 2) downTo (kotlin.math.floor(animatedRow).toInt() - 2)).toList()
    val displayRows = visibleRows.map { row ->
        if (row !in 1..project.totalRows) {
            // Rows outside the chart are blank so the window keeps its shape at either end.
            List(displayColumns) { Cell(Stitch.NO_STITCH) }
        } else {
            val cells = project.chartRow(row)
            // Short rows are padded to displayColumns; coerceAtLeast(0) leaves longer rows
            // unpadded, since List rejects a negative size.
            cells + List((displayColumns - cells.size).coerceAtLeast(0)) { Cell(Stitch.NO_STITCH) }
        }
    }
    // Fractional scroll position of the window, e.g. 7 - 4.3 = 2.7.
    val lowerOffset = visibleRows.first() - animatedRow
    val ribbonOffset = lowerOffset - groupOffset
    // pointerInput(Unit) never restarts, so reading through this state keeps pinches going to the
    // latest onPinch instead of the first one.
    val currentPinch = rememberUpdatedState(onPinch)
    val targetDirection = if (project.rightToLeft(worktable)) -1f else 1f
    // With reduceMotion the direction flips at once instead of animating.
    val animatedDirection by animateFloatAsState(targetDirection, tween(if (reduceMotion) 0 else 240, easing = FastOutSlowInEasing), label = "rowDirection")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(with(density) { (spanHeight * cellSize).toDp() } + 24.dp)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Start tracking even if a child already consumed the first down.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoom = event.calculateZoom()
                        // Only multi-finger movement with a real zoom is consumed, so
                        // single-finger drags still reach the horizontal scroll.
                        if (event.changes.size > 1 && zoom != 1f) {
                            currentPinch.value(zoom)
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box {
            RowDirectionRibbon(
                direction = animatedDirection,
                modifier = Modifier
                    .width(with(density) { labelWidth.toDp() })
                    .height(with(density) { cellSize.toDp() })
                    .offset(y = with(density) { (groupOffset * cellSize).toDp() }),
            )
            ChartCanvas(
                chartRows = displayRows,
                rowNumbers = visibleRows.map { row -> if (row in 1..project.totalRows) row else 0 },
                activeColumns = null,
                cellSize = cellSize,
                showGrid = true,
                rowOffset = ribbonOffset,
                spanHeight = spanHeight,
                activeRepeatedGroup = true,
                leadingInset = labelWidth,
            )
        }
        Column(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This is -1 when the working row is not among the visible rows.
            val selectedIndex = visibleRows.indexOf(worktable)
            ChartCanvas(
                chartRows = displayRows,
                rowNumbers = visibleRows,
                activeColumns = null,
                cellSize = cellSize,
                modifier = Modifier.background(Color.White),
                selectedColumns = selectedColumns,
                selectedRow = selectedIndex,
                showGrid = true,
                rowOffset = ribbonOffset,
                selectedGroupOffset = groupOffset,
                spanHeight = spanHeight,
                showRowLabels = false,
            )
            ColumnRuler(project.chartRow(worktable), displayColumns, cellSize, project.balance(worktable).produced)
        }
    }
}
