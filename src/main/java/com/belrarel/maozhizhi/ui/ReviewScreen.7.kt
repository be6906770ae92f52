package com.belrarel.maozhizhi.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.belrarel.maozhizhi.domain.ChartBlock
import com.belrarel.maozhizhi.domain.QuadProjection
import kotlin.math.min

// Draws the source bitmap fitted into the canvas and outlines the chosen stitch cell on it.
@Composable
private fun SourceLocationCanvas(
    bitmap: Bitmap,
    block: ChartBlock,
    row: Int,
    column: Int,
    modifier: Modifier = Modifier
) {
    val theme = LocalYarnTheme.current
    Canvas(modifier = modifier) {
        // The smaller ratio keeps the aspect ratio and centers the image. A 1000×500 bitmap in an
        // 800×800 canvas gets scale 0.8 and a 200 px top offset.
        val scale = min(size.width / bitmap.width, size.height / bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = scale * bitmap.height
        val offsetX = (size.width - drawWidth) / 2f
        val offsetY = (size.height - drawHeight) / 2f
        drawImage(bitmap.asImageBitmap(), dstOffset = IntOffset(offsetX.toInt(), offsetY.toInt()), dstSize = IntSize(drawWidth.toInt(), drawHeight.toInt()))

        // Both counts are raised to at least 1 so an empty block never divides by zero.
        val columns = block.columns.coerceAtLeast(1).toDouble()
        val rows = block.cells.size.coerceAtLeast(1)
        val left = column / columns
        val right = (column + 1) / columns
        // Rows count from the other end: row 0 takes the band nearest y = 1. With 4 rows, row 0
        // spans 0.75 to 1.0.
        val top = (rows - row - 1) / rows.toDouble()
        val bottom = (rows - row) / rows.toDouble()
        // Falls back to the whole-block corners when a row has no corners of its own.
        val rowCorners = block.sourceRowCorners?.getOrNull(row) ?: block.corners
        val polygon = Path()
        listOf(left to top, right to top, right to bottom, left to bottom).forEachIndexed { index, (x, y) ->
            // Per-row corners span a single row, so the vertical position becomes that row's top or bottom edge.
            val local = if (block.sourceRowCorners?.getOrNull(row) != null) {
                QuadProjection.map(x, if (y == top) 0.0 else 1.0, rowCorners)
            } else {
                QuadProjection.map(x, y, rowCorners)
            }
            // Mapped points are fractions of the bitmap, so they are scaled by the drawn size and
            // shifted by the centering offset.
            val pixel = Offset((offsetX + local.x * drawWidth).toFloat(), (offsetY + local.y * drawHeight).toFloat())
            if (index == 0) polygon.moveTo(pixel.x, pixel.y) else polygon.lineTo(pixel.x, pixel.y)
        }
        polygon.close()
        drawPath(polygon, Color(0xFFD32F2F), style = Stroke(width = 2f))
    }
}
