package com.belrarel.maozhizhi.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.ChartBlock

// One aligned chart row: the matching slice of the corrected source image with the
// selected cell outlined, followed by the chart cells of that row.
@Composable
private fun AlignedRowReview(
    block: ChartBlock,
    rowIndex: Int,
    visibleColumns: Int,
    selectedColumn: Int?,
    store: ProjectStore,
    theme: YarnTheme,
    onSelect: (Int) -> Unit,
) = BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
    val density = LocalDensity.current
    // Width per visible column in pixels, at least one column so zero never divides; 380 px across
    // 10 columns gives 38 px.
    val fallbackCell = with(density) { maxWidth.toPx() } / visibleColumns.coerceAtLeast(1)
    // Capped at 38 px and kept above zero so the strip and the canvas share one positive cell
    // size.
    val cellSide = fallbackCell.coerceIn(0.001f, 38f)
    Column(
        Modifier.horizontalScroll(rememberScrollState()).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keyed on the file so the image is read and decoded once per file, not on every
        // recomposition.
        val stripBytes = remember(block.correctedFile) { block.correctedFile?.let(store::readImage) }
        val stripBitmap = remember(stripBytes) { stripBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
        if (stripBitmap != null && block.cells.isNotEmpty()) {
            // The image stores rows bottom-up, so the chart row is mirrored.
            val imageRow = block.cells.size - 1 - rowIndex
            // Integer slice height per chart row, at least 1 px; a 300 px image with 10 rows gives
            // 30 px.
            val stripHeight = (stripBitmap.height / block.cells.size).coerceAtLeast(1)
            // Only the visible share of the width; 800 px, 20 columns, 10 visible gives 400 px.
            val stripWidth = (stripBitmap.width.toDouble() * visibleColumns / block.columns).toInt().coerceAtLeast(1)
            val rowBitmap = remember(stripBitmap, rowIndex, visibleColumns, block.columns, block.cells.size) {
                // A slice reaching past the bitmap makes createBitmap throw, which leaves the row
                // without a strip.
                try {
                    Bitmap.createBitmap(stripBitmap, 0, imageRow * stripHeight, stripWidth, stripHeight)
                } catch (e: Exception) {
                    null
                }
            }
            if (rowBitmap != null) {
                Box(contentAlignment = Alignment.TopStart) {
                    Image(
                        rowBitmap.asImageBitmap(),
                        stringResource(R.string.review_sourceStrip),
                        Modifier.size(width = with(density) { (visibleColumns * cellSide).toDp() }, height = with(density) { cellSide.toDp() }),
                    )
                    // The outline is offset by whole cells; column 3 at 30 px starts at 90 px.
                    selectedColumn?.let {
                        Box(
                            Modifier
                                .padding(start = with(density) { (it * cellSide).toDp() })
                                .size(with(density) { cellSide.toDp() })
                                .border(2.dp, theme.accent),
                        )
                    }
                }
            }
        }
        // A missing row yields an empty grid instead of throwing.
        val rowCells = block.cells.getOrNull(rowIndex)?.take(visibleColumns).orEmpty()
        val canvasGrid = listOf(rowCells)
        // The grid holds one row, so row 0 is selected and clicks pass on only the column.
        ChartCanvas(
            grid = canvasGrid,
            legendColors = emptyList(),
            selectedRow = 0,
            cellPx = cellSide,
            selectedSymbol = selectedColumn?.let { 0 to it },
            showSelection = selectedColumn != null,
            showRowNumbers = false,
            selectable = true,
            onCellClick = remember(onSelect) { { _, column -> onSelect(column) } },
        )
    }
}
