package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Watches the Initial pass, which sees raw touch events before viewer children and
 * scroll detectors. Iterative pinch events expose each frame's incremental zoom.
 */
internal suspend fun AwaitPointerEventScope.chartWindowPinch(
    currentPinch: State<(Float) -> Unit>
) {
    // requireUnconsumed = false lets a pinch begin even when a child has already consumed the
    // first down.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var event = awaitPointerEvent(PointerEventPass.Initial)
    do {
        // Ignore accidental one-finger motion from a short press. Scrolling and taps are untouched.
        if (event.changes.count { it.pressed } >= 2) {
            // calculateZoom is this frame's span over the previous one, so 1.05 means the fingers
            // spread 5% since the last event.
            val zoomChange = event.calculateZoom()
            if (zoomChange != 1f) currentPinch.value(zoomChange)
            // A completed pinch is not also a tap when the pointers are released.
            event.changes.forEach { it.consume() }
        }
        // The loop ends only once every pointer has lifted.
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent(PointerEventPass.Initial)
    } while (true)
}
