package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.Stitch
import kotlin.math.ceil
import kotlin.math.max

// Draws the remaining stitch count above each column: for the first and the
// produced count, and at a regular interval in between.
@Composable
private fun ColumnRuler(cells: List<Cell>, columns: Int, cellSize: Float, produced: Int) {
    val theme = LocalYarnTheme.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    Canvas(
        Modifier
            .height(24.dp)
            .width(with(density) { (columns * cellSize).toDp() })
    ) {
        for (column in 0 until columns) {
            // Columns past the end of cells get no label.
            val cell = cells.getOrNull(column) ?: continue
            if (cell.stitch == Stitch.NO_STITCH) continue
            // Counts real stitches from this column to the end, so each label is the number still
            // to work. NO_STITCH cells add nothing, and the tail is rescanned for every column.
            val stitches = cells.drop(column).count { it.stitch != Stitch.NO_STITCH }
            // Label interval: a multiple of 5 keeping labels about 30px apart
            val field = max(5, ceil(30f / cellSize / 5f).toInt() * 5)
            // Labels go at 1 (the last stitch), at the produced count, and at multiples of the
            // interval. For example, cellSize 4 gives ceil(30/4/5)=2, so every 10; cellSize 10
            // gives 5, the minimum.
            if (stitches == 1 || stitches == produced || stitches % field == 0) {
                val text = stitches.toString()
                val fontSize = minOf(10f, cellSize * 0.8f).sp
                val layout = textMeasurer.measure(
                    text,
                    TextStyle(theme.ink, fontSize = fontSize, fontFamily = FontFamily.Monospace)
                )
                // Centres the text over its column.
                drawText(
                    layout,
                    topLeft = Offset(
                        (column + 0.5f) * cellSize - layout.size.width / 2,
                        12f - layout.size.height / 2
                    )
                )
            }
        }
    }
}
