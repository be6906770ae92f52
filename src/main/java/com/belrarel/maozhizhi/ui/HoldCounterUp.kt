/*
 * Waits for the finger to lift or the gesture to cancel, then clears the caller's flag. A timeout
 * skips that step and leaves the flag set.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.awaitUpOrTimeout(timedOut: Ref.BooleanRef): PointerInputChange? {
    return waitForUpOrCancellation().also { timedOut.element = false }
}
