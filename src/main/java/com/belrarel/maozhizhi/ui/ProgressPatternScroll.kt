/*
 * Clears zoom, then jumps to the top for the whole view or to the current row.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.belrarel.maozhizhi.domain.KnittingProject

/**
 * 作用:将纵向进度列表定位到当前行或全片图片顶部,并同步复位缩放状态。
 */
internal suspend fun progressPatternScroll(
    numbers: List<Int>,
    showsWhole: Boolean,
    project: KnittingProject,
    current: Int,
    state: LazyListState,
    heightPx: Float,
    cell: Float,
    zoom: MutableState<Double?>,
) {
    zoom.value = null
    if (numbers.isEmpty()) return
    // Rows are listed from the last down: totalRows 40, current 1 gives index 39, then clamped.
    val row = if (showsWhole) 0 else (project.totalRows - current).coerceIn(numbers.indices)
    // Half the viewport less half a cell, negated: heightPx 800 and cell 40 give -380.
    val offset = if (showsWhole) 0 else -(heightPx / 2 - cell / 2).toInt().coerceAtLeast(0)
    state.scrollToItem(row, offset)
}
