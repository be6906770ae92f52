/*
 * Draws one knitting-chart row in a box one cell tall, rendering the row number at index through a
 * label-free ChartCanvas in the palette colors. When that row is current, a box as wide as the
 * full row is stacked on top to outline it.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.belrarel.maozhizhi.domain.KnittingProject
import kotlin.math.min

/**
 * 作用:渲染单条图表行,当前行额外绘制强调色边框。
 */
@Composable
internal fun ProgressPatternItemContent(
    numbers: List<Int>,
    density: Density,
    cell: Float,
    project: KnittingProject,
    colors: ProgressPalette,
    current: Int,
    theme: YarnTheme,
    scope: LazyItemScope,
    index: Int,
) {
    val number = numbers[index]
    Box(
        modifier = Modifier.fillMaxWidth().height(with(density) { cell.toDp() }),
        contentAlignment = Alignment.Center,
    ) {
        ChartCanvas(
            rows = listOf(project.chartRow(number)),
            emptyList(),
            null,
            cellSize = cell,
            showLabels = false,
            backgroundColor = colors.ground,
            symbolColor = colors.motif,
        )
        if (number == current) {
            // Outline width is cell times columns, and the border is the smaller of 1.3 and a
            // fifth of cell: cell 5 gives 1.0 dp, cell 10 gives 1.3 dp.
            Box(
                modifier = Modifier
                    .width(with(density) { (cell * project.columns).toDp() })
                    .height(with(density) { cell.toDp() })
                    .border(min(1.3f, cell * 0.2f).dp, theme.accent),
            )
        }
    }
}
