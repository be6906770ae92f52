/*
 * Shows one chart row for reading: a zoomable, pannable chart window, a row map, the row's stitch
 * runs and a dialog for choosing the reading group size. The horizontal scroll position and the
 * marked columns are stored in SharedPreferences per project and row, so they survive
 * recomposition and restarts. Zoom, pan and dialog state live in remembered Compose state.
 * BoxWithConstraints turns the available width and group size into a cell size, and that size
 * drives the chart window, gestures and recentring. The dialog changes the group size only through
 * onGroupSize.
 */
package com.belrarel.maozhizhi.ui

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.ReadingGroups
import com.belrarel.maozhizhi.domain.Stitch
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * 长针行读取器：上方为可缩放、平移的图表区，下方为针行概览、分组入口与可滚动的针法说明。
 */
@Composable
fun LongRowReader(
    project: KnittingProject,
    animatedRow: Float,
    // 为 true 时使用独立的偏好文件 reading_test。
    isolated: Boolean,
    groupSize: Int,
    groupIndex: Int,
    onGroupSize: (Int) -> Unit,
    onGroup: (Int) -> Unit,
    onInfo: () -> Unit,
    modifier: Modifier = Modifier,
    // 分组选择对话框打开或关闭时回调。
    onGroupingChanged: (Boolean) -> Unit = {},
    // 传给 ReadingGroups 的分组原点。
    groupingOrigin: Int? = null,
) {
    val context = LocalContext.current
    // The remember is keyed on isolated, so switching the flag reopens the other preference file
    // instead of reusing the first one.
    val prefs = remember(isolated) { context.getSharedPreferences(if (isolated) "reading_test" else "reading", Context.MODE_PRIVATE) }
    // When no row is current, the reader shows the last row of the project.
    val rowNumber = project.currentRow ?: project.totalRows
    // 标记按项目修订版本和针行分别保存。
    val markKey = "mark.${project.id}.${project.revision}.$rowNumber"
    // 将旧的不含修订版本的标记键迁移到新键。
    LaunchedEffect(markKey) { val key = "mark.${project.id}.$rowNumber"; if (key in prefs) { if (markKey !in prefs) prefs.edit().putString(markKey, prefs.getString(key, "")).remove(key).apply() else prefs.edit().remove(key).apply() } }
    // 读取当前针行的标记，缺失时回退到旧键。
    val marks = remember(markKey, prefs) {
        // Marks are stored as a comma-separated string of column indexes. For example, "3,4,5"
        // becomes [3, 4, 5], and an empty string gives an empty list because mapNotNull drops
        // pieces that are not integers.
        mutableStateOf(prefs.getString(markKey, prefs.getString("mark.${project.id}.$rowNumber", ""))!!.split(',').mapNotNull { it.toIntOrNull() })
    }
    // Null means the cell size is fitted from the width. A value is the zoom the user set. It
    // resets when the project changes.
    val cellSizeOverride = remember(project.id) { mutableStateOf<Float?>(null) }
    // Fractional index of the leftmost visible column, in columns, not pixels.
    var columnOffset by remember(project.id) { mutableFloatStateOf(0f) }
    // Holds the row last positioned by the row/group effect, so that effect can tell a row change
    // apart from a group change.
    var positionedRow by remember(project.id) { mutableStateOf<Int?>(null) }
    // Vertical pan in rows, added to animatedRow to find the row shown in the chart.
    var rowOffset by remember(project.id) { mutableFloatStateOf(0f) }
    // Copy of the composed cell size, written by a SideEffect, so the dialog outside
    // BoxWithConstraints can freeze the current zoom.
    var effectiveCellSize by remember { mutableFloatStateOf(28f) }
    val chooserOpen = remember { mutableStateOf(false) }
    val wholeRowPending = remember { mutableStateOf(false) }
    // A group size of zero or less means whole row, so the dialog stepper then starts from 10.
    val groupSizePending = remember { mutableIntStateOf(if (groupSize > 0) groupSize else 10) }
    val yarnTheme = LocalYarnTheme.current
    val density = LocalDensity.current
    // Reports each open or close of the dialog to the caller, and reports false on disposal so the
    // caller does not still see an open dialog after the reader leaves.
    LaunchedEffect(chooserOpen.value) { onGroupingChanged(chooserOpen.value) }; DisposableEffect(Unit) { onDispose { onGroupingChanged(false) } }
    // 方向在左右之间动画切换，减少动态效果时立即切换。
    val reduceMotion = rememberReduceMotion(); val direction by animateFloatAsState(if (project.rightToLeft(rowNumber)) -1f else 1f, tween(if (reduceMotion) 0 else 240), label = "row.direction")

    BoxWithConstraints(modifier) {
        val columnCount = project.columns
        val rightToLeft = project.rightToLeft(rowNumber)
        // 按分组大小将当前针行划分为读取分组。
        val readingGroups = ReadingGroups(columnCount, groupSize, rightToLeft, project.runs(rowNumber).flatMap { it.columns }, groupingOrigin)
        // The start of this range is where the chart scrolls when positioning on a group or
        // resetting zoom.
        val groupColumnRange = readingGroups.range(groupIndex)
        // Width in dp kept free for row labels. It is also passed to the canvas as the label
        // width.
        val chartInset = 44f
        // For example, 404dp of width minus the 44dp inset gives 360dp. With groupSize 12 on 40
        // columns, the cell is 30dp. For a whole row (groupSize 0), all 40 columns fit, giving
        // 9dp.
        val availableWidth = (maxWidth.value - chartInset).coerceAtLeast(1f); val visibleColumns = (if (groupSize > 0) minOf(groupSize, columnCount) else columnCount).coerceAtLeast(1); val baseCellSize = availableWidth / visibleColumns
        // Zoom is limited to the range from half the fit-all-columns size up to 80dp. With 360dp
        // and 40 columns, that is 4.5dp to 80dp.
        val currentCellSize = (cellSizeOverride.value ?: baseCellSize).coerceIn(availableWidth / columnCount.coerceAtLeast(1) / 2, 80f); SideEffect { effectiveCellSize = currentCellSize }
        // The chart takes half of the available height but never less than 100dp. Columns are
        // rounded up so a partly visible column is still drawn.
        val chartWidth = availableWidth; val visibleColumnCount = maxOf(1, ceil(chartWidth / currentCellSize).toInt()); val visibleRows = (maxHeight.value * 0.5f).coerceAtLeast(100f)
        // With targetRow 10.4 and 8 body rows, ceil gives 11 and bottomRow is 11 + 5 = 16. The
        // current row sits below visibleBodyRows − 3 rows of context.
        val visibleBodyRows = maxOf(3, floor(visibleRows / currentCellSize).toInt()); val targetRow = (animatedRow + rowOffset).coerceIn(1f, project.totalRows.toFloat()); val bottomRow = ceil(targetRow).toInt() + visibleBodyRows - 3
        // The list runs from row 16 down to 7. fractionalRows is 16 − 10.4 − 5 = 0.6, the part-row
        // shift during animation or pan.
        val displayedRowNumbers = (bottomRow downTo max(1, floor(targetRow).toInt() - 3)).toList(); val fractionalRows = bottomRow - targetRow - (visibleBodyRows - 3); val cellPx = with(density) { currentCellSize.dp.toPx() }
        // 切换针行或分组时：新针行先恢复保存的横向位置并清除纵向平移，否则定位到当前分组。
        LaunchedEffect(groupIndex, groupSize, rowNumber) { val span = availableWidth / currentCellSize; val key = "reading.${project.id}.$rowNumber"; val newRow = positionedRow != rowNumber; if (newRow) rowOffset = 0f; if (newRow && prefs.contains(key)) columnOffset = prefs.getFloat(key, 0f).coerceIn(0f, maxOf(0f, project.columns - span)) else if (groupSize > 0) columnOffset = groupColumnRange.first.toFloat().coerceIn(0f, maxOf(0f, project.columns - span)); positionedRow = rowNumber }
        // rememberUpdatedState lets the gesture detector, restarted only per project, always call
        // a lambda that sees the current sizes. Pan is divided by cellPx to convert pixels into
        // columns and rows. Dragging left raises columnOffset, and each horizontal pan is saved
        // for this row. rowOffset is clamped to 1 − row through totalRows − row, so the target row
        // stays within 1..totalRows.
        val chartGesture by rememberUpdatedState { pan: Offset, zoom: Float -> if (zoom != 1f) cellSizeOverride.value = (zoom * currentCellSize).coerceIn(availableWidth / project.columns.coerceAtLeast(1) / 2, 80f); columnOffset = (columnOffset - pan.x / cellPx).coerceIn(0f, maxOf(0f, project.columns - availableWidth / currentCellSize)); prefs.edit().putFloat("reading.${project.id}.$rowNumber", columnOffset).apply(); rowOffset = (rowOffset + pan.y / cellPx).coerceIn(1f - rowNumber, project.totalRows - rowNumber.toFloat()) }

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Gesture detection restarts only when the project id changes.
            Box(Modifier.fillMaxWidth().height(visibleRows.dp).clipToBounds().testTag("long.chart").pointerInput(project.id) { detectTransformGestures { _, pan, zoom, _ -> chartGesture(pan, zoom) } }, contentAlignment = Alignment.TopStart) {
                // Row numbers outside 1..totalRows are padded with NO_STITCH cells and id 0.
                // bottomIndex is −1 when the current row is not in the window.
                val painterRows = displayedRowNumbers.map { number -> if (number in 1..project.totalRows) project.chartRow(number) else List(columnCount) { Cell(Stitch.NO_STITCH) } }; val chartRowIds = displayedRowNumbers.map { if (it in 1..project.totalRows) it else 0 }; val bottomIndex = displayedRowNumbers.indexOf(rowNumber); val selectedGroup = if (groupSize > 0) readingGroups.selected(groupIndex) else emptyList()
                ChartCanvas(painterRows, chartRowIds, bottomIndex, cellPx, selectedColumns = marks.value, groupColumns = selectedGroup, activeDirection = direction, selectedRowIndex = bottomIndex, rowOffset = fractionalRows, windowRows = visibleBodyRows, explicitLabelWidth = with(density) { chartInset.dp.toPx() }, columnOffset = columnOffset, windowColumns = visibleColumnCount)
                // 图表顶部的纸色渐变遮罩。
                Box(Modifier.fillMaxWidth().height(28.dp).background(Brush.verticalGradient(listOf(yarnTheme.paper, Color.Transparent))))
                // 纵向平移后显示返回按钮，缩放后显示重置按钮。
                Column(Modifier.align(Alignment.BottomEnd), horizontalAlignment = Alignment.End) {
                    // Shown once the chart is panned more than a tenth of a row away from the
                    // current row.
                    if (abs(rowOffset) > .1f) IconButton(onClick = { rowOffset = 0f }, modifier = Modifier.testTag("chart.return")) { Icon(Icons.Outlined.MyLocation, stringResource(R.string.reader_return), tint = yarnTheme.accent) }
                    // Shown only while zoomed. It clears the override and scrolls back to the
                    // group start, clamped using the fitted size.
                    if (abs(currentCellSize - baseCellSize) > .01f) IconButton(onClick = { cellSizeOverride.value = null; columnOffset = groupColumnRange.first.toFloat().coerceIn(0f, maxOf(0f, project.columns - availableWidth / baseCellSize)) }, modifier = Modifier.testTag("chart.reset")) { Icon(Icons.Outlined.RestartAlt, stringResource(R.string.zoom_reset), tint = yarnTheme.accent) }
                }
            }
            // Group columns are recomputed here because the chart's copy is scoped inside the Box
            // above.
            val selectedGroup = if (groupSize > 0) readingGroups.selected(groupIndex) else emptyList()
            // The map reports a column to centre on. With a span of 12 columns and centre 20, the
            // offset becomes 14, clamped so the window stays inside the row. The result is saved
            // like a pan.
            ReadingRowMap(project, rowNumber, columnOffset, availableWidth / currentCellSize, selectedGroup, marks.value) { center -> val span = availableWidth / currentCellSize; columnOffset = (center - span / 2).coerceIn(0f, maxOf(0f, columnCount - span)); prefs.edit().putFloat("reading.${project.id}.$rowNumber", columnOffset).apply() }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.reader_row), color = yarnTheme.ink.copy(alpha = .68f), fontSize = 12.sp); Spacer(Modifier.weight(1f))
                // Seeds the dialog with the current size and whole-row state, so cancelling and
                // reopening discards unsaved edits.
                TextButton(
                    onClick = { groupSizePending.intValue = if (groupSize > 0) groupSize else 10; wholeRowPending.value = groupSize <= 0; chooserOpen.value = true },
                    modifier = Modifier.testTag("group.configure"),
                ) {
                    // 显示整行或当前分组大小。
                    Text(if (groupSize <= 0) stringResource(R.string.reader_whole) else stringResource(R.string.reader_size, groupSize), color = yarnTheme.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // Decorative only, so it has no content description.
                    Icon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(14.dp), tint = yarnTheme.accent)
                }
                IconButton(onClick = onInfo, modifier = Modifier.size(36.dp)) { Icon(Icons.Outlined.Info, stringResource(R.string.work_details), tint = yarnTheme.ink.copy(alpha = .68f)) }
            }
            // Takes the height left below the chart and map, and scrolls if the runs overflow it.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).testTag("long.instructions")) {
                // A cast-on first row shows its stitch count instead of runs. Choosing chips saves
                // the marks and centres the chart on them. For example, marks 20..23 give a centre
                // of (20 + 23 + 1) / 2 = 22, which with a 12-column span sets the offset to 16.
                if (rowNumber == 1 && project.firstRowIsCastOn == true) Text(stringResource(R.string.shaping_castOn, project.castOnStitches ?: 0), color = yarnTheme.ink) else RunChips(project.runs(rowNumber), marks.value, { values -> marks.value = values; prefs.edit().putString(markKey, values.joinToString(",")).apply(); if (values.isNotEmpty()) { val runCenter = (values.minOf { it } + values.maxOf { it } + 1) / 2f; val span = availableWidth / currentCellSize; columnOffset = (runCenter - span / 2).coerceIn(0f, maxOf(0f, columnCount - span)); prefs.edit().putFloat("reading.${project.id}.$rowNumber", columnOffset).apply() } }, groupColumns = if (groupSize > 0) readingGroups.selected(groupIndex) else emptyList())
                Spacer(Modifier.height(10.dp))
            }
        }
    }
    // Apply freezes the current cell size into the override so the zoom does not jump when the
    // group size changes, and passes 0 for a whole row. The stepper and the preset buttons only
    // offer sizes up to the column count, and choosing a preset turns whole-row mode off.
    if (chooserOpen.value) AlertDialog(onDismissRequest = { chooserOpen.value = false }, confirmButton = { TextButton(onClick = { cellSizeOverride.value = effectiveCellSize; onGroupSize(if (wholeRowPending.value) 0 else groupSizePending.intValue); chooserOpen.value = false }) { Text(stringResource(R.string.action_apply)) } }, dismissButton = { TextButton(onClick = { chooserOpen.value = false }) { Text(stringResource(R.string.action_cancel)) } }, title = { Text(stringResource(R.string.reader_group_size)) }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.reader_whole), Modifier.weight(1f)); Switch(checked = wholeRowPending.value, onCheckedChange = { wholeRowPending.value = it }) }; if (!wholeRowPending.value) StepperRow(stringResource(R.string.reader_groups), groupSizePending.intValue, 1..project.columns.coerceAtLeast(1)) { groupSizePending.intValue = it }; Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) { listOf(4, 6, 8, 10, 12, 16).filter { it <= project.columns }.forEach { size -> TextButton(onClick = { groupSizePending.intValue = size; wholeRowPending.value = false }, Modifier.weight(1f).testTag("group.preset.$size"), contentPadding = PaddingValues(0.dp)) { Text(size.toString()) } } }; Text(stringResource(R.string.reading_groups_hint), fontSize = 12.sp) } })
}
