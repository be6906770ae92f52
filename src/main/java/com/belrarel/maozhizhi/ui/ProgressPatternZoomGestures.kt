/*
 * Tracks two-finger pinches and scales zoom by each event's factor through ChartLayout, with
 * minimum as the floor. After each step it reports whether zoom has reached the minimum, meaning
 * the whole chart is shown. The gesture ends when every pointer is lifted.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belrarel.maozhizhi.domain.ChartLayout

/**
 * 作用:识别双指缩放并更新缩放值,同时通知是否已缩小到全片显示。
 */
internal suspend fun PointerInputScope.progressPatternZoomGestures(
    showsWhole: Boolean,
    minimum: Double,
    base: Double,
    onShowsWholeChange: (Boolean) -> Unit,
    zoom: MutableState<Double?>,
) {
    awaitEachGesture {
        // Starts even if another handler already consumed the down.
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            if (event.changes.count { it.pressed } >= 2) {
                val factor = event.calculateZoom()
                // A null zoom, such as after a scroll reset, starts from minimum or base.
                val current = zoom.value ?: if (showsWhole) minimum else base
                zoom.value = ChartLayout.zoomedSize(current, factor.toDouble(), minimum)
                // The 0.001 margin absorbs rounding near the minimum.
                onShowsWholeChange((zoom.value ?: minimum) <= minimum + 0.001)
                // Consumed so other handlers skip this pinch.
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
