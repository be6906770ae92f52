/*
 * Pointer-input handler that sends each pan and zoom from detectTransformGestures to the function
 * transform currently holds. Centroid and rotation are ignored.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TransformGestureHandler(
    private val transform: State<(Offset, Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reading transform.value on every event picks up a new callback without restarting
        // detection.
        detectTransformGestures { _, pan, zoom, _ -> transform.value(pan, zoom) }
    }
}
