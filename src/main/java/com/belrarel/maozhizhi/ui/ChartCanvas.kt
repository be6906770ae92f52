/*
 * Draws knitting charts and related widgets on Compose canvases. ChartCanvas lays out an optional
 * row-label column, then paints each visible row's cells with fill, grid line and stitch mark,
 * handing marks to drawStitchSymbol, drawCable or drawTechniqueSymbol, and ends with column
 * numbers; rowOffset and columnOffset slide a window over the rows, and taps are mapped back
 * through the same offsets. ChartOverview hands one project block, last row on top, to
 * ZoomableChart, which fits and pinch-zooms the cell size. ProgressMiniMap draws a sampled
 * thumbnail of a project with progress, current-row marker and marked columns kept in
 * SharedPreferences.
 */
package com.belrarel.maozhizhi.ui

import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.ChartLayout
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.ProgressMapLayout
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.empty
import com.belrarel.maozhizhi.domain.hasVisibleMark
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Estimates the label column width in pixels from the widest label's digit count, at 0.62 of the
 * font size per digit plus 12 px padding, never below 32. With labels up to 120 and a 24 px font:
 * 3 × 24 × 0.62 + 12 = 56.64. An empty list counts as one digit, which gives the 32 px floor for
 * any font under about 32 px.
 */
fun rowLabelWidth(labels: List<Int>, fontSize: Float): Float {
    val digits = labels.maxOfOrNull { it.toString().length } ?: 1
    return max(32f, digits * fontSize * 0.62f + 12f)
}

/**
 * Draws rows of cells, each row a list indexed by column, taking the column count from the first
 * row. rowOffset and columnOffset are fractional scroll positions in cells; windowRows and
 * windowColumns size the canvas to that many cells instead of the whole chart. onlyLabels draws
 * just the label column at a slightly larger font. onCell, when given, receives taps as (row,
 * column) indices into rows.
 */
@Composable
fun ChartCanvas(
    rows: List<List<Cell>>,
    labels: List<Int>,
    activeIndex: Int?,
    cellSize: Float,
    modifier: Modifier = Modifier,
    selectedColumns: List<Int> = emptyList(),
    groupColumns: List<Int> = emptyList(),
    activeDirection: Float? = null,
    selectedRowIndex: Int? = null,
    selectedCell: Pair<Int, Int>? = null,
    showReview: Boolean = false,
    transparentBase: Boolean = false,
    rowOffset: Float = 0f,
    fixedActiveSlot: Int? = null,
    windowRows: Int? = null,
    onlyLabels: Boolean = false,
    explicitLabelWidth: Float? = null,
    showLabels: Boolean = true,
    showColumnNumbers: Boolean = false,
    backgroundColor: Color? = null,
    symbolColor: Color? = null,
    onCell: ((Int, Int) -> Unit)? = null,
    columnOffset: Float = 0f,
    windowColumns: Int? = null
) {
    val theme = LocalYarnTheme.current
    val measurer = rememberTextMeasurer()
    val cols = rows.firstOrNull()?.size ?: 0
    // Label width is zero when labels are hidden; every cell x starts at labelWidth, so the grid
    // then begins at the left edge.
    val labelWidth = if (showLabels) explicitLabelWidth ?: rowLabelWidth(labels, with(LocalDensity.current) { 12.sp.toPx() }) else 0f
    val rowCount = windowRows ?: rows.size
    val colCount = windowColumns ?: cols
    val chartWidth = if (onlyLabels) 0f else colCount * cellSize
    val width = chartWidth + labelWidth
    // The extra 24 px is the strip below the grid where column numbers are centred 12 px down.
    val height = rowCount * cellSize + if (showColumnNumbers) 24f else 0f
    val density = LocalDensity.current
    val ink = symbolColor ?: theme.ink
    // The keys restart the tap detector whenever a value its closure reads changes, so the mapping
    // never uses stale sizes or offsets.
    Canvas(modifier.clipToBounds().then(Modifier.size(with(density) { width.toDp() }, with(density) { height.toDp() })).pointerInput(rows, cellSize, labelWidth, onCell, columnOffset, rowOffset) {
        // Without a callback no detector is installed, so taps are not consumed here.
        if (onCell == null) return@pointerInput
        // Maps a tap to the (row, column) of the cell under it.
        detectTapGestures { p ->
            if (p.x < labelWidth || cellSize <= 0f) {
                return@detectTapGestures
            }
            // Cells are drawn shifted left by columnOffset and up by rowOffset, so both are added
            // back here to map the tap onto the same cell.
            val col = floor((p.x - labelWidth) / cellSize + columnOffset).toInt()
            val row = floor(p.y / cellSize + rowOffset).toInt()
            // Taps past the last row, or beyond that row's own length, are dropped.
            if (row in rows.indices && col in rows[row].indices) onCell(row, col)
        }
    }) {
        // fixedActiveSlot tints a fixed band on screen, counted in cells from the top, spanning
        // every column of the chart regardless of columnOffset.
        fixedActiveSlot?.let {
            drawRect(theme.pink.copy(alpha = 0.65f), topLeft = Offset(labelWidth, it * cellSize), size = Size(cols * cellSize, cellSize))
        }
        // Only rows that touch the window are drawn: first is the row partly scrolled off the top,
        // and last stops rowCount rows past the rounded-up offset. With rowOffset 2.5, rowCount 4
        // and 10 rows, rows 2 to 6 are drawn, row 2 starting half a cell above the canvas, which
        // clipToBounds trims.
        val first = floor(rowOffset).toInt().coerceAtLeast(0)
        val last = ceil(rowOffset).toInt().let { max(first, min(rows.size, it + rowCount)) }
        for (r in first until last) {
            val y = (r - rowOffset) * cellSize
            val isActive = activeIndex == r
            // A 2 dp accent bar along the grid's left edge marks the active row.
            if (isActive && !onlyLabels) drawRect(theme.accent, Offset(labelWidth, y), Size(2.dp.toPx(), cellSize))
            // The active label's background becomes an arrow: a positive activeDirection cuts a
            // point into the right edge and a notch into the left, a negative one does the
            // reverse, and 0 leaves a rectangle; fractional values scale the depth. With direction
            // 1 and a 10 px size the tip reaches the right edge and the shoulders sit 10 px in.
            if (showLabels && isActive && activeDirection != null) {
                val triangleSize = min(10.dp.toPx(), min(cellSize * 0.38f, labelWidth * 0.2f))
                val direct = max(0f, activeDirection) * triangleSize
                val reverse = triangleSize * max(0f, -activeDirection)
                val mid = y + cellSize / 2
                val path = Path().apply { moveTo(reverse, y); lineTo(labelWidth - direct, y); lineTo(labelWidth - reverse, mid); lineTo(labelWidth - direct, y + cellSize); lineTo(reverse, y + cellSize); lineTo(direct, mid); close(); }
                drawPath(path, theme.pink)
            }
            // Labels of 0 or less, and rows beyond the label list, get no number. In small cells
            // the font shrinks to 62% of the cell so the number fits the row.
            if (showLabels && r in labels.indices && labels[r] > 0) {
                val fontSize = min(with(density) { (if (onlyLabels) 14 else 12).sp.toPx() }, cellSize * 0.62f)
                val layout = measurer.measure(labels[r].toString(), TextStyle(color = ink, fontSize = with(density) { fontSize.toSp() }, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal, fontFamily = FontFamily.Monospace))
                drawText(layout, topLeft = Offset(labelWidth / 2 - layout.size.width / 2, y + cellSize / 2 - layout.size.height / 2))
            }
            if (onlyLabels) continue
            val rowCells = rows[r]
            // Clipping at labelWidth keeps cells shifted left by columnOffset from painting over
            // the labels.
            clipRect(left = labelWidth) {
                rowCells.forEachIndexed { col, chartCell ->
                    if (chartCell.empty) return@forEachIndexed
                    val rect = Rect(labelWidth + (col - columnOffset) * cellSize, y, labelWidth + (col + 1 - columnOffset) * cellSize, y + cellSize)
                    // yarnColor is a hex RGB string, and OR-ing in 0xFF000000 makes it opaque.
                    // Without a yarn colour, the stitch's chart background is used only when no
                    // backgroundColor was passed.
                    val background = chartCell.yarnColor?.toLong(16)?.let { Color(0xFF000000 or it) }
                        ?: if (backgroundColor == null) StitchColors.chartBackground(chartCell.stitch) else null
                    // Fill order: yarn or stitch colour, then the active-row tint, the passed
                    // background, transparency, and finally white.
                    val fill = background ?: when {
                        isActive -> theme.pink.copy(alpha = 0.65f)
                        backgroundColor != null -> backgroundColor
                        transparentBase -> Color.Transparent
                        else -> Color.White
                    }
                    // A transparent fill is skipped rather than drawn.
                    if (fill != Color.Transparent) drawRect(fill, rect.topLeft, rect.size)
                    // A back yarn colour paints the lower half of the cell over the fill.
                    chartCell.backYarnColor?.toLongOrNull(16)?.let {
                        drawRect(Color(0xFF000000 or it), Offset(rect.left, rect.center.y), Size(rect.width, (rect.bottom - rect.top) / 2))
                    }
                    val isSelected = selectedCell != null && selectedCell.first == r && selectedCell.second == col
                    // The selected cell, and any groupColumns cell in the selected row, gets a
                    // companion fill and an accent outline inset by at most 1 px; the max(0.1f)
                    // guards keep sizes positive in tiny cells.
                    if (isSelected || selectedRowIndex == r && col in groupColumns) {
                        drawRect(theme.companion, rect.topLeft, rect.size)
                        val inset = min(1f, cellSize * 0.1f)
                        drawRect(theme.accent, Offset(rect.left + inset, rect.top + inset), Size(max(0.1f, rect.right - rect.left - inset * 2), max(0.1f, rect.bottom - rect.top - inset * 2)), style = Stroke(min(2f, cellSize * 0.15f)))
                    }
                    // An accent triangle, at most 8 dp, marks the top-right corner of the selected
                    // cell.
                    if (isSelected && (selectedCell != null || selectedColumns.maxOrNull() == col)) {
                        val tri = min(8.dp.toPx(), cellSize * 0.35f)
                        drawPath(Path().apply { moveTo(rect.right - tri, rect.top); lineTo(rect.right, rect.top); lineTo(rect.right, rect.top + tri); close() }, theme.accent)
                    }
                    // The grid line is 6% of the cell, capped at 0.6 px, drawn at 30% ink.
                    val stroke = 0.06f * cellSize
                    drawRect(ink.copy(alpha = 0.30f), rect.topLeft, rect.size, style = Stroke(min(0.6f, stroke)))
                    val cableWidth = chartCell.stitch.cableWidth
                    val symbol = chartCell.symbol
                    // Marks are chosen in order: a valid technique symbol, purl, cable, unknown,
                    // then any stitch other than knit through drawStitchSymbol; knit gets no mark.
                    if (symbol != null && symbol.valid) {
                        // A technique symbol covers span cells. The loop walks left to the start
                        // of the run of cells with the same symbol and yarn colours, and the
                        // symbol is drawn once per span-long group, from its last cell, over a
                        // rect stretched span − 1 cells left. With span 3 and a run starting at
                        // column 4, column 6 gives (6 − 4) % 3 = 2 and draws over columns 4 to 6;
                        // columns 7 to 9 form the next group. A trailing partial group gets no
                        // symbol.
                        var start = col
                        while (start > 0 && rowCells[start - 1].symbol == symbol && rowCells[start - 1].yarnColor == chartCell.yarnColor && rowCells[start - 1].backYarnColor == chartCell.backYarnColor) start--
                        if ((col - start) % symbol.span == symbol.span - 1) {
                            val symbolRect = Rect(rect.left - (symbol.span - 1) * cellSize, rect.top, rect.right, rect.bottom)
                            val rgb = chartCell.yarnColor?.toLongOrNull(16)
                            // Weighted luminance of the yarn colour picks white symbols on dark
                            // yarn (below 140) and ink otherwise; cells without a parsable colour
                            // get MAX_VALUE and so use ink.
                            val luminance = if (rgb != null) ((rgb shr 16) and 255L) * 0.299 + ((rgb shr 8) and 255L) * 0.587 + (rgb and 255L) * 0.114 else Double.MAX_VALUE
                            drawTechniqueSymbol(symbol, symbolRect, if (luminance < 140.0) Color.White else ink)
                        }
                    } else if (chartCell.stitch == Stitch.PURL) {
                        // Purl is a horizontal dash across the middle 40% of the cell.
                        val centerY = rect.top + cellSize / 2
                        drawLine(ink, Offset(rect.left + cellSize * 0.3f, centerY), Offset(rect.right - cellSize * 0.3f, centerY), strokeWidth = max(0.05f, stroke), cap = StrokeCap.Round)
                    } else if (cableWidth != null) {
                        // Cables use the same run-and-group rule as symbols, matching stitches
                        // only, and drawCable receives a rect cableWidth cells wide.
                        var left = col
                        while (left > 0 && rowCells[left - 1].stitch == chartCell.stitch) left--
                        if ((col - left) % cableWidth == cableWidth - 1) drawCable(chartCell.stitch, Rect(rect.left - (cableWidth - 1) * cellSize, rect.top, rect.right, rect.bottom), ink)
                    } else if (chartCell.stitch == Stitch.UNKNOWN) {
                        // Unknown stitches get a filled box inset by the grid stroke and a centred
                        // question mark at 60% of the cell.
                        drawRect(Color(0xFFFFF0CB), Offset(rect.left + stroke, rect.top + stroke), Size(max(0.1f, rect.right - rect.left - stroke * 2), max(0.1f, rect.bottom - rect.top - stroke * 2)))
                        val question = measurer.measure("?", TextStyle(color = ink, fontSize = with(density) { (cellSize * 0.6f).toSp() }, fontWeight = FontWeight.SemiBold))
                        drawText(question, topLeft = Offset(rect.center.x - question.size.width / 2, rect.center.y - question.size.height / 2))
                    } else if (chartCell.stitch != Stitch.KNIT) drawStitchSymbol(chartCell.stitch, rect, ink)
                    // With showReview, unreviewed cells get an accent dot near the top-right
                    // corner, its diameter a quarter of the cell capped at 6 px.
                    if (showReview && !chartCell.reviewed) drawCircle(theme.accent, min(6f, cellSize * 0.25f) / 2, Offset(rect.right - min(6f, cellSize * 0.25f), rect.top + min(6f, cellSize * 0.25f) * 0.8f))
                }
                // The selectedColumns outline is drawn on the selected row, or on every drawn row
                // when no row is selected. It spans from the lowest to the highest selected column
                // as one box, inset by half the stroke so the stroke stays inside it.
                if (selectedRowIndex == null || selectedRowIndex == r) {
                    if (selectedColumns.isNotEmpty()) {
                        val minX = selectedColumns.min(); val maxX = selectedColumns.max(); val x = labelWidth + (minX - columnOffset) * cellSize; val w = (maxX - minX + 1) * cellSize; val stroke = min(2.dp.toPx(), cellSize * 0.15f)
                        drawRect(theme.accent, Offset(x + stroke / 2, y + stroke / 2), Size(w - stroke, cellSize - stroke), style = Stroke(stroke))
                        val tri = min(8.dp.toPx(), cellSize * 0.35f)
                        drawPath(Path().apply { moveTo(x + w - tri, y); lineTo(x + w, y); lineTo(x + w, y + tri); close() }, theme.accent)
                    }
                }
            }
        }
        // Column numbers count the non-empty cells from each column to the right end of the first
        // row, so numbering runs right to left. A number shows at the count-1 column, at column 0,
        // and at multiples of a step, max(5, ceil(30 / cellSize / 5) × 5); empty columns never get
        // one. For 4 px cells, 30 / 4 / 5 = 1.5 rounds up to 2, giving a step of 10; cells of 6 px
        // or more give a step of 5.
        if (showColumnNumbers && rows.isNotEmpty()) {
            rows.first().forEachIndexed { c, base ->
                val count = rows.first().drop(c).count { !it.empty }
                if (!base.empty && (count == 1 || c == 0 || count % max(5, ceil(30f / cellSize / 5f).toInt() * 5) == 0)) {
                    val layout = measurer.measure(count.toString(), TextStyle(ink, fontSize = with(density) { min(10.sp.toPx(), cellSize * 0.8f).toSp() }, fontFamily = FontFamily.Monospace))
                    drawText(layout, topLeft = Offset(labelWidth + (c + 0.5f - columnOffset) * cellSize - layout.size.width / 2, rowCount * cellSize + 12f - layout.size.height / 2))
                }
            }
        }
    }
}

/**
 * Draws a cable crossing across rect. The strand count is (width + 1) / 2. Each strand is a
 * diagonal, top-left to bottom-right for the three front cables and bottom-left to top-right
 * otherwise, with each further strand moved 12% of the height inward. The first width / 2 strands
 * also get the mirrored diagonal, drawn in two pieces from 4% to 35% and 65% to 96% across, which
 * leaves the middle open. Width 4 gives 2 strands, both crossed; width 5 gives 3, the last
 * uncrossed.
 */
private fun DrawScope.drawCable(stitch: Stitch, rect: Rect, color: Color) {
    val width = stitch.cableWidth ?: return
    val front = stitch == Stitch.CABLE_FRONT_5 || stitch == Stitch.CABLE_FRONT_6 || stitch == Stitch.CABLE_FRONT_4
    val strands = (width + 1) / 2
    val path = Path()
    for (i in 0 until strands) {
        val offset = i * (rect.bottom - rect.top) * 0.12f
        val a = rect.top + (rect.bottom - rect.top) * 0.20f + offset
        val b = rect.bottom - (rect.bottom - rect.top) * 0.20f - offset
        path.moveTo(rect.left + 2f, if (front) a else b); path.lineTo(rect.right - 2f, if (front) b else a)
        if (i < width / 2) { listOf(0.04f to 0.35f, 0.65f to 0.96f).forEach { (t0, t1) ->
            val p0 = cablePoint(rect, front, b, a, t0); path.moveTo(p0.x, p0.y); val p1 = cablePoint(rect, front, b, a, t1); path.lineTo(p1.x, p1.y)
        } }
    }
    // The stroke is 6% of the rect height, at least 0.05 px.
    drawPath(path, color, style = Stroke(max(0.05f, (rect.bottom - rect.top) * 0.06f), cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * Returns the point a fraction t across rect on the line from start to end, run the other way when
 * front is false, so it mirrors the strand drawn with the same two y values.
 */
private fun cablePoint(rect: Rect, front: Boolean, start: Float, end: Float, t: Float): Offset = Offset(rect.left + (rect.right - rect.left) * t, if (front) start + (end - start) * t else end + (start - end) * t)
/**
 * Maps fractions of the width onto rect and scales y by the width too, so shapes assume a square
 * rect, as ChartCanvas's cells are.
 */
private fun point(rect: Rect, w: Float, x: Float, y: Float) = Offset(rect.left + w * x, rect.top + w * y)

/**
 * Draws one cell's stitch mark as a single stroked path, 5.5% of the width wide. Yarn over is the
 * one case drawn directly, as an oval inset 29% on each side, and it returns before the shared
 * stroke.
 */
fun DrawScope.drawStitchSymbol(stitch: Stitch, rect: Rect, color: Color) {
    val w = rect.right - rect.left
    val path = Path()
    when (stitch) {
        Stitch.YARN_OVER -> {
            val s = 0.29f * w
            drawOval(color, Offset(rect.left + s, rect.top + s), Size(w - s * 2, rect.bottom - rect.top - s * 2), style = Stroke(max(0.05f, w * 0.055f)))
            return
        }
        // Slip front is a V from the top corners down to the bottom middle.
        Stitch.SLIP_FRONT -> {
            var p = point(rect, w, 0.22f, 0.22f); path.moveTo(p.x, p.y)
            p = point(rect, w, 0.50f, 0.78f); path.lineTo(p.x, p.y)
            p = point(rect, w, 0.78f, 0.22f); path.lineTo(p.x, p.y)
        }
        // Make-right is a vertical stroke on the left, with a diagonal leaving it halfway down
        // toward the top right.
        Stitch.MAKE_RIGHT -> {
            var p = point(rect, w, 0.25f, 0.78f); path.moveTo(p.x, p.y)
            p = point(rect, w, 0.25f, 0.25f); path.lineTo(p.x, p.y)
            p = point(rect, w, 0.25f, 0.55f); path.moveTo(p.x, p.y)
            p = point(rect, w, 0.78f, 0.23f); path.lineTo(p.x, p.y)
        }
        // Make-left and make-purl share a looped curve from the lower left around to the lower
        // right; make-purl adds a bar beneath it.
        Stitch.MAKE_LEFT, Stitch.MAKE_PURL -> {
            val purl = stitch == Stitch.MAKE_PURL
            var p = point(rect, w, 0.23f, 0.78f); path.moveTo(p.x, p.y)
            val c1 = point(rect, w, 0.94f, 0.68f); val c2 = point(rect, w, 0.80f, 0.13f); val end = point(rect, w, 0.45f, 0.28f)
            path.cubicTo(c1.x, c1.y, c2.x, c2.y, end.x, end.y)
            val c3 = point(rect, w, 0.13f, 0.43f); val c4 = point(rect, w, 0.50f, 0.70f); val finish = point(rect, w, 0.77f, 0.78f)
            path.cubicTo(c3.x, c3.y, c4.x, c4.y, finish.x, finish.y)
            if (purl) { p = point(rect, w, 0.27f, 0.89f); path.moveTo(p.x, p.y); p = point(rect, w, 0.73f, 0.89f); path.lineTo(p.x, p.y) }
        }
        else -> {
            // Every other stitch gets the decrease shape: a diagonal from one bottom corner to the
            // opposite top corner, plus a stroke from the centre down to the bottom corner below
            // that top end. The two LEFT decreases start bottom-left; all others start
            // bottom-right. Purl decreases add a short bar at the bottom.
            val left = stitch == Stitch.LEFT_DECREASE || stitch == Stitch.LEFT_PURL_DECREASE
            val first = if (left) 0.22f else 0.78f
            val final = if (left) 0.78f else 0.22f
            var p = point(rect, w, first, 0.80f); path.moveTo(p.x, p.y)
            p = point(rect, w, final, 0.20f); path.lineTo(p.x, p.y)
            p = point(rect, w, 0.50f, 0.50f); path.moveTo(p.x, p.y)
            p = point(rect, w, final, 0.80f); path.lineTo(p.x, p.y)
            if (stitch == Stitch.LEFT_PURL_DECREASE || stitch == Stitch.RIGHT_PURL_DECREASE) { p = point(rect, w, 0.40f, 0.88f); path.moveTo(p.x, p.y); p = point(rect, w, 0.60f, 0.88f); path.lineTo(p.x, p.y) }
        }
    }
    drawPath(path, color, style = Stroke(max(0.05f, w * 0.055f), cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * Shows a chart in a fixed-height box that scrolls both ways and zooms by pinch. The cell size is
 * first fitted to the space right of the label column, then scaled by the zoom.
 */
@Composable
fun ZoomableChart(rows: List<List<Cell>>, labels: List<Int>, activeIndex: Int?, modifier: Modifier = Modifier, heightDp: Dp = 280.dp) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier.height(heightDp)) {
        val widthPixels = with(density) { maxWidth.toPx() }; val heightPixels = with(density) { maxHeight.toPx() }
        val labelWidth = rowLabelWidth(labels, with(density) { 12.sp.toPx() })
        // Sizes are in pixels; a chart with no rows is fitted as one column and one row.
        val fitted = ChartLayout.fittedSize((widthPixels - labelWidth).toDouble(), heightPixels.toDouble(), rows.firstOrNull()?.size ?: 1, rows.size.coerceAtLeast(1)).toFloat()
        // Zoom resets to 1 whenever the rows (compared by hash) or the box size change.
        val zoom = remember(rows.hashCode(), widthPixels, heightPixels) { mutableFloatStateOf(1f) }
        val cell = ChartLayout.zoomedSize(fitted.toDouble(), zoom.floatValue.toDouble(), fitted.toDouble()).toFloat()
        val horizontal = rememberScrollState(); val vertical = rememberScrollState()
        // A two-finger pinch scales the zoom, held between the fitted size and the 56 px cap; one
        // finger still scrolls.
        val pinch = rememberUpdatedState<(Float) -> Unit> { factor -> zoom.floatValue = (zoom.floatValue * factor).coerceIn(1f, max(1f, 56f / fitted)) }
        // The gesture block is keyed on Unit and never restarts, so it calls the pinch handler
        // through rememberUpdatedState, which holds the lambda from the latest composition with
        // the current fitted size. With a fitted size of 8 px the zoom may reach 7; a fitted size
        // of 56 px or more keeps the zoom at 1.
        ChartCanvas(rows, labels, activeIndex, cell, Modifier.pointerInput(Unit) { awaitEachGesture { chartWindowPinch(pinch) } }.horizontalScroll(horizontal).verticalScroll(vertical))
    }
}

/**
 * Draws a thumbnail of the whole project: a white card with sampled rows of marked cells, a tint
 * rising from the bottom for progress, an accent marker line with a left-edge pointer, and a bar
 * for the columns marked in preferences.
 */
@Composable
fun ProgressMiniMap(project: KnittingProject, modifier: Modifier = Modifier, marks: SharedPreferences? = null) {
    val theme = LocalYarnTheme.current
    // The preference key ties marks to one project revision and its current row, or to the total
    // rows when no row is current; a new key re-reads the stored value.
    val key = "mark.${project.id}.${project.revision}.${project.currentRow ?: project.totalRows}"
    val markedColumns = remember(marks, key) { mutableStateOf(marks?.getString(key, "").orEmpty()) }
    // The listener updates the state only for this key and is unregistered on dispose, or when
    // marks or key change.
    DisposableEffect(marks, key) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, changedKey ->
            if (changedKey == key) markedColumns.value = changed.getString(key, "").orEmpty()
        }
        marks?.registerOnSharedPreferenceChangeListener(listener)
        onDispose { marks?.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    Canvas(modifier) {
        val layout = ProgressMapLayout(project.totalRows, project.completedRows)
        drawRect(Color.White, size = size)
        // Samples about two rows per pixel of height, between 1 and 128, and at most 96 columns.
        val sampledRows = layout.sampledRows(min(128, max(1, (size.height * 2).toInt())))
        val columns = min(96, project.columns)
        if (sampledRows.isNotEmpty() && columns > 0) {
            val cellW = size.width / columns; val cellH = size.height / sampledRows.size
            sampledRows.forEachIndexed { rowIndex, sourceRow ->
                val row = project.chartRow(sourceRow)
                // Each drawn column picks a source column by integer scaling: with 200 columns
                // shown as 96, column 50 reads cell 200 × 50 / 96 = 104. Only cells with a visible
                // mark or a yarn colour get a bar, 70% of the width and 40% of the height.
                repeat(columns) { column ->
                    val cell = row.getOrNull(project.columns * column / columns)
                    if (cell != null && (cell.hasVisibleMark || cell.yarnColor != null)) drawRect(theme.ink.copy(alpha = 0.32f), Offset(column * cellW + cellW * 0.15f, rowIndex * cellH + cellH * 0.3f), Size(cellW * 0.7f, max(0.35f, cellH * 0.4f)))
                }
            }
        }
        // Progress fills from the bottom by the fraction layout.progress.
        val progressHeight = size.height * layout.progress.toFloat()
        drawRect(theme.pink.copy(alpha = 0.3f), Offset(0f, size.height - progressHeight), Size(size.width, progressHeight))
        // The marker is clamped 1 px inside the card so the 2 px line and the 4 px pointer stay
        // visible.
        val markerY = min(size.height - 1f, max(1f, size.height * layout.marker.toFloat()))
        drawRect(theme.accent, Offset(0f, markerY - 1f), Size(size.width, 2f))
        drawPath(Path().apply { moveTo(0f, markerY - 4f); lineTo(5f, markerY); lineTo(0f, markerY + 4f); close() }, theme.accent)
        // Marked columns are stored as comma-separated indices. Non-numbers and out-of-range
        // values are dropped, and an empty result draws nothing. The bar spans from the lowest to
        // the highest mark, at least 3 px wide and 5 px tall, lying over the marker line.
        markedColumns.value.split(',').mapNotNull(String::toIntOrNull).filter { it in 0 until project.columns }.takeIf(List<Int>::isNotEmpty)?.let { marked -> val x = marked.min() * size.width / project.columns; val w = max(3f, (marked.max() - marked.min() + 1) * size.width / project.columns); drawRect(theme.accent, Offset(x, (markerY - 3f).coerceAtLeast(0f)), Size(w, 5f)) }
        drawRect(theme.companion, style = Stroke(1f))
    }
}

/**
 * Shows the block holding row, or nothing if the row has no address or block. Cells are reversed
 * so the block's last row is on top, labels follow the same order, and the active index is
 * mirrored: with 10 rows starting at printed row 5, labels run from 14 down to 5, and sourceRow 0
 * becomes index 9.
 */
@Composable
fun ChartOverview(project: KnittingProject, row: Int, modifier: Modifier = Modifier) {
    val address = project.addressOf(row) ?: return
    val block = project.blocks.getOrNull(address.blockIndex) ?: return
    ZoomableChart(
        rows = block.cells.reversed(),
        labels = (block.firstPrintedRow until block.firstPrintedRow + block.cells.size).reversed().toList(),
        activeIndex = block.cells.size - 1 - address.sourceRow,
        modifier = modifier,
        heightDp = 145.dp
    )
}

/**
 * Draws a small yarn ball: an oval over the top-left 67% by 73% of the canvas, five accent curves
 * across it spaced a sixth of its width apart, and a tail curve out to the right edge.
 */
@Composable
fun YarnMark(modifier: Modifier = Modifier) {
    val theme = LocalYarnTheme.current
    Canvas(modifier) {
        val rect = Rect(3f, 2f, 3f + size.width * 0.67f, 2f + size.height * 0.73f)
        drawOval(theme.pink, rect.topLeft, rect.size)
        repeat(5) { index ->
            val offset = index * (rect.right - rect.left) / 6
            drawPath(Path().apply { moveTo(rect.left + offset, rect.bottom - 4f); quadraticTo(rect.left - 3f, rect.top - 3f, rect.right - 2f, rect.top + offset * 0.8f) }, theme.accent.copy(alpha = 0.65f), style = Stroke(1.4f, cap = StrokeCap.Round))
        }
        drawPath(Path().apply { moveTo(rect.center.x, rect.bottom); cubicTo(rect.center.x + 10f, size.height + 5f, size.width, size.height, size.width - 2f, size.height * 0.65f) }, theme.accent, style = Stroke(1.5f, cap = StrokeCap.Round))
    }
}

/**
 * Fills the canvas with the same arrow-ribbon shape as ChartCanvas's active label. Its tip depth
 * is capped at 10 px, 38% of the height and 20% of the width; direction 0 draws a plain rectangle.
 */
@Composable
fun RowDirectionRibbon(direction: Float, modifier: Modifier = Modifier) {
    val theme = LocalYarnTheme.current
    Canvas(modifier) {
        val tipSize = min(10f, min(size.height * 0.38f, size.width * 0.2f))
        val direct = max(0f, direction) * tipSize
        val reverse = tipSize * max(0f, -direction)
        val path = Path().apply {
            moveTo(reverse, 0f); lineTo(size.width - direct, 0f); lineTo(size.width - reverse, size.height / 2); lineTo(size.width - direct, size.height); lineTo(reverse, size.height); lineTo(direct, size.height / 2); close()
        }
        drawPath(path, theme.pink)
    }
}

/**
 * Turns a zero-based corner index into the one-based number shown by the string resource.
 */
@Composable
fun cornerLabel(index: Int): String = stringResource(R.string.crop_corner, index + 1)
