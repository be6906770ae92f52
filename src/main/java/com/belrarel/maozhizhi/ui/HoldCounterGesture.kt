/*
 * Turns one press into a single tap on release or, once held past the first interval, into
 * repeated calls whose row count and spacing come from CounterRepeatPace. The holding flag spans
 * the whole gesture.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.belrarel.maozhizhi.domain.CounterRepeatPace
import kotlin.jvm.internal.Ref

/**
 * Distinguishes a quick progress tap from an intentional hold. The first tap is emitted when the
 * finger lifts, so it can never double-fire after repeating has started.
 */
internal suspend fun AwaitPointerEventScope.holdCounterGesture(
    enabled: Boolean,
    holding: MutableState<Boolean>,
    currentTap: State<() -> Unit>,
    currentRepeat: State<(Int) -> Unit>
) {
    val down = awaitFirstDown()
    // A disabled button leaves the press unconsumed, so other handlers still receive it.
    if (!enabled) return
    down.consume()
    holding.value = true
    try {
        var repeatStartSeconds: Double? = null
        var intervalMillis = 450L
        while (true) {
            // A null from the timed wait means either a timeout or a cancelled pointer. This flag
            // is cleared only when the wait returns on its own, so it tells the two cases apart.
            val timedOut = Ref.BooleanRef().apply { element = true }
            val up = withTimeoutOrNull(intervalMillis) { awaitUpOrTimeout(timedOut) }
            if (timedOut.element) {
                // Pace is measured from the first timeout onward.
                val start = repeatStartSeconds ?: uptimeSeconds().also { repeatStartSeconds = it }
                val pace = CounterRepeatPace.at(uptimeSeconds() - start)
                currentRepeat.value(pace.rows)
                intervalMillis = pace.intervalMillis
            } else {
                up?.let {
                    it.consume()
                    if (repeatStartSeconds == null) currentTap.value()
                }
                return
            }
        }
    } finally {
        holding.value = false
    }
}
