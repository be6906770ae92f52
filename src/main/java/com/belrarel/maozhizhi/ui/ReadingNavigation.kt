/*
 * Provides two stateless Compose pieces for reading a long chart row: a dock of previous and next
 * buttons that reports a step direction, and a thin strip that draws one chart row scaled to the
 * full width. The strip highlights the current group, a marked range and the visible window, and
 * turns taps and drags into a fractional column passed to onSeek. The caller owns index, row, left
 * and visibleColumns and must update them from these callbacks for anything on screen to change.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.empty
import com.belrarel.maozhizhi.domain.hasVisibleMark
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun GroupNavigationDock(
    index: Int,
    count: Int,
    active: Boolean,
    onMove: (Int) -> Unit,
    modifier: Modifier = Modifier,
    rail: Boolean = false,
) {
    // With zero or one group there is nothing to move between, so the dock draws nothing at all.
    if (count <= 1) return
    val theme = LocalYarnTheme.current
    // index is zero-based but shown one-based, so index 0 of count 5 reads as position 1 of 5.
    val info = stringResource(R.string.reading_group_position, index + 1, count)
    Column(
        modifier = modifier.fillMaxWidth().testTag("group.dock"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // In rail layout the position text sits centred above the buttons; otherwise it is placed
        // between the two buttons inside the row below.
        if (rail) {
            Text(
                info,
                color = theme.ink.copy(alpha = .7f),
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(if (rail) 8.dp else 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // -1 means previous and 1 means next, and the same value goes to onMove, so the caller
            // adds it to its index.
            listOf(-1, 1).forEach { direction ->
                if (direction == 1 && !rail) {
                    Text(info, color = theme.ink.copy(alpha = .7f), fontSize = 12.sp, modifier = Modifier.widthIn(72.dp, 100.dp))
                }
                // A button is enabled only while the dock is active and not at a boundary; with
                // count 3 and index 2, next is disabled and previous stays enabled.
                val enabled = active && if (direction < 0) index > 0 else index < count - 1
                val label = stringResource(if (direction < 0) R.string.long_previous else R.string.long_next)
                Box(
                    Modifier
                        .weight(1f)
                        .height(52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(theme.companion.copy(alpha = if (enabled) .45f else .18f))
                        .clickable(enabled = enabled, role = Role.Button) { onMove(direction) }
                        .testTag(if (direction < 0) "long.previous" else "long.next"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The localized label doubles as the icon's content description, so disabled
                    // buttons still announce their direction.
                    Icon(
                        if (direction < 0) Icons.Filled.ChevronLeft else Icons.Filled.ChevronRight,
                        label,
                        Modifier.size(28.dp),
                        tint = if (enabled) theme.accent else theme.ink.copy(alpha = .22f),
                    )
                }
            }
        }
    }
}

@Composable
fun ReadingRowMap(
    project: KnittingProject,
    row: Int,
    left: Float,
    visibleColumns: Float,
    group: List<Int>,
    marked: List<Int>,
    onSeek: (Float) -> Unit,
) {
    val theme = LocalYarnTheme.current
    val label = stringResource(R.string.reading_row_map)
    // Clamping to at least one column keeps the cell width and seek maths from dividing by zero.
    val columns = project.columns.coerceAtLeast(1)
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(36.dp)
            .testTag("long.map")
            .semantics { contentDescription = label }
            .pointerInput(columns) {
                // A tap's x is scaled to a column fraction: width 300px, 30 columns and x 155 give
                // 15.5. The upper clamp of columns - 1 keeps the far right edge at 29, not 30.
                detectTapGestures { point -> onSeek((point.x / size.width * columns).coerceIn(0f, columns - 1f)) }
            }
            .pointerInput(columns) {
                // Each move is consumed so an enclosing scroll does not also act on it, and it
                // reports a position with the same mapping as a tap.
                detectDragGestures(onDrag = { change, _ ->
                    change.consume()
                    onSeek((change.position.x / size.width * columns).coerceIn(0f, columns - 1f))
                })
            },
    ) {
        // Every x position below is a column index times this pixel width.
        val cell = size.width / columns
        val y = 9.dp.toPx()
        val h = 18.dp.toPx()
        // Empty cells are skipped so the background shows through.
        project.chartRow(row).forEachIndexed { index, item ->
            if (!item.empty) {
                val x = index * cell
                // Yarn colour is stored as a hex string without alpha; fall back to white when missing or invalid
                val fill = item.yarnColor?.toLongOrNull(16)?.let { Color(it or 0xFF000000L) } ?: Color.White
                drawRect(fill, Offset(x, y), Size(cell, h))
                drawRect(theme.ink.copy(alpha = .20f), Offset(x, y), Size(cell, h), style = Stroke(0.4f))
                // A marked cell gets a horizontal line through the vertical middle of its cell.
                if (item.hasVisibleMark) drawLine(theme.ink.copy(alpha = .65f), Offset(x, y + h / 2), Offset((index + 1) * cell, y + h / 2), 1f)
            }
        }
        // Group highlights run from 7dp to 29dp, a little taller than the 9dp to 27dp cell band,
        // and are at least 1px wide.
        group.forEach { column ->
            drawRect(theme.accent.copy(alpha = .45f), Offset(column * cell, 7.dp.toPx()), Size(cell.coerceAtLeast(1f), 22.dp.toPx()))
        }
        if (marked.isNotEmpty()) {
            // The marked columns are drawn as one span from the smallest to the largest, gaps
            // included. For marked [4, 9, 6] with 10px cells, x is 40 and the width is 60.
            val x = marked.min().toFloat() * cell
            val w = ((marked.max() - marked.min() + 1) * cell).coerceAtLeast(2f)
            drawRect(theme.accent, Offset(x, 7.dp.toPx()), Size(w, 22.dp.toPx()), style = Stroke(2.dp.toPx()))
            // Small filled corner tab at the top-right of the marked range
            drawPath(
                Path().apply {
                    // The tab is capped at the range width so it cannot reach left of a narrow
                    // range.
                    val tab = minOf(7.dp.toPx(), w)
                    moveTo(x + w - tab, 7.dp.toPx())
                    lineTo(x + w, 7.dp.toPx())
                    lineTo(x + w, 14.dp.toPx())
                    close()
                },
                theme.accent,
            )
        }
        val cursorX = left.coerceIn(0f, columns.toFloat()) * cell
        // The width is clamped so the window stops at the right edge. For width 300, 10px cells,
        // left 25 and visibleColumns 10, the width falls from 100 to 50.
        val cursorW = (visibleColumns * cell).coerceIn(1f, (size.width - cursorX).coerceAtLeast(1f))
        drawRoundRect(theme.ink.copy(alpha = .4f), Offset(cursorX, 5.dp.toPx()), Size(cursorW, 26.dp.toPx()), CornerRadius(4.dp.toPx()), style = Stroke(1.dp.toPx()))
    }
}
