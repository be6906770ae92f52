package com.belrarel.maozhizhi.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.FeedbackGate
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.ReadingGroups
import com.belrarel.maozhizhi.domain.timingSession
import com.belrarel.maozhizhi.services.CounterSound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun groupSize(state: MutableIntState): Int = state.intValue

private fun index(state: MutableIntState): Int = state.intValue

private fun anchor(state: MutableState<Int?>): Int? = state.value

private fun resting(state: MutableState<Boolean>): Boolean = state.value

private fun setResting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flash(state: MutableState<Boolean>): Boolean = state.value

private fun setFlash(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun congrats(state: MutableState<Boolean>): Boolean = state.value

private fun setCongrats(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun editing(state: MutableState<Boolean>): Boolean = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun help(state: MutableState<Boolean>): Boolean = state.value

private fun setHelp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun deleting(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pairing(state: MutableState<Boolean>): Boolean = state.value

private fun setPairing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun adjusting(state: MutableState<Boolean>): Boolean = state.value

private fun setAdjusting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun resizing(state: MutableState<Boolean>): Boolean = state.value

private fun setResizing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun vibration(state: MutableState<Boolean>): Boolean = state.value

private fun setVibration(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun noise(state: MutableState<Boolean>): Boolean = state.value

private fun setNoise(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun choice(state: MutableState<Boolean?>): Boolean? = state.value

private fun fitToScreen(state: MutableState<Boolean>): Boolean = state.value

private fun setFitToScreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun zoom(state: MutableState<Float>): Float = state.value

private fun setZoom(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun rows(state: MutableState<List<Int>>): List<Int> = state.value

private fun refresh(state: MutableIntState): Int = state.intValue

private fun feedbackDelta(state: MutableIntState): Int = state.intValue

private fun job(state: MutableState<Job?>): Job? = state.value

// Records a timing session while the screen is resumed and closes it when paused or disposed.
private fun DisposableEffectScope.trackTiming(
    lifecycle: Lifecycle,
    store: ProjectStore,
    projectId: String,
): DisposableEffectResult {
    // Only changes of this flag are saved, so repeated resume or pause events never open or close
    // a session twice.
    var resumed = false
    fun session(value: Boolean) {
        if (value != resumed) {
            resumed = value
            // The project is copied and the copy saved, so the stored instance is not changed
            // before save runs; a missing project skips recording.
            store.project(projectId)?.deepCopy()?.let { copy ->
                copy.timingSession(value, System.currentTimeMillis(), uptimeSeconds())
                store.save(copy)
            }
        }
    }
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) session(true)
        if (event == Lifecycle.Event.ON_PAUSE) session(false)
    }
    lifecycle.addObserver(observer)
    // Covers a screen that is already resumed when the effect starts; if the observer has already
    // reported the resume, the flag makes this a no-op.
    session(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    // The observer is removed before the session is closed, so no later event can reopen it.
    return onDispose { lifecycle.removeObserver(observer); session(false) }
}

private fun saveProgress(
    gate: FeedbackGate,
    store: ProjectStore,
    scope: CoroutineScope,
    sound: CounterSound,
    feedback: HapticFeedback,
    congratsState: MutableState<Boolean>,
    rowsState: MutableState<List<Int>>,
    jobState: MutableState<Job?>,
    feedbackDeltaState: MutableIntState,
    noiseState: MutableState<Boolean>,
    vibrationState: MutableState<Boolean>,
    before: KnittingProject,
    after: KnittingProject,
    jump: Boolean = false,
) {
    if (before.completedRows != after.completedRows) {
        // The save runs before the gate is asked, and its result is passed in; a null delta means
        // no feedback at all.
        val delta = gate.confirm(before.completedRows, after.completedRows, store.save(after))
        if (delta != null) {
            // Finishing the last row shows the congratulation dialog once.
            if (after.completedRows == after.totalRows && before.completedRows < before.totalRows) {
                setCongrats(congratsState, true)
            }
            setRows(rowsState, emptyList())
            // The previous timer is cancelled so it cannot reset this newer delta before its own
            // 900 ms have passed.
            job(jobState)?.cancel()
            setFeedbackDelta(feedbackDeltaState, delta)
            // The row change indicator is cleared again after a short moment.
            setJob(jobState, scope.launch {
                delay(900L)
                setFeedbackDelta(feedbackDeltaState, 0)
            })
            // The gate may hold back sound and vibration, for example for jumps, while the
            // indicator above is still shown.
            if (gate.shouldPlay(jump, uptimeSeconds())) {
                if (noise(noiseState)) {
                    // The sound and the haptic type distinguish counting up from counting down.
                    sound.play(delta > 0)
                }
                if (vibration(vibrationState)) {
                    feedback.performHapticFeedback(
                        if (delta > 0) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove
                    )
                }
            }
        }
    }
}

internal fun changeRow(
    enabled: Boolean,
    store: ProjectStore,
    projectId: String,
    gate: FeedbackGate,
    scope: CoroutineScope,
    sound: CounterSound,
    feedback: HapticFeedback,
    congratsState: MutableState<Boolean>,
    rowsState: MutableState<List<Int>>,
    jobState: MutableState<Job?>,
    feedbackDeltaState: MutableIntState,
    noiseState: MutableState<Boolean>,
    vibrationState: MutableState<Boolean>,
    amount: Int,
    jump: Boolean,
) {
    if (!enabled) return
    val before = store.project(projectId) ?: return
    val after = before.deepCopy()
    // A jump sets absolute progress from completedRows plus amount; otherwise the project steps by
    // amount.
    if (jump) {
        after.setProgress(after.completedRows + amount, System.currentTimeMillis(), uptimeSeconds())
    } else {
        after.step(amount, System.currentTimeMillis(), uptimeSeconds())
    }
    // Feedback runs only if completedRows actually changed, so a step that is clamped or refused
    // stays silent.
    saveProgress(
        gate, store, scope, sound, feedback, congratsState, rowsState, jobState, feedbackDeltaState,
        noiseState, vibrationState, before, after, jump,
    )
}

private fun undo(
    store: ProjectStore,
    projectId: String,
    gate: FeedbackGate,
    scope: CoroutineScope,
    sound: CounterSound,
    feedback: HapticFeedback,
    congratsState: MutableState<Boolean>,
    rowsState: MutableState<List<Int>>,
    jobState: MutableState<Job?>,
    feedbackDeltaState: MutableIntState,
    noiseState: MutableState<Boolean>,
    vibrationState: MutableState<Boolean>,
) {
    val before = store.project(projectId) ?: return
    val after = before.deepCopy()
    after.undoProgress(System.currentTimeMillis(), uptimeSeconds())
    // Undo passes no jump flag, so the gate treats it like a normal step.
    saveProgress(
        gate, store, scope, sound, feedback, congratsState, rowsState, jobState, feedbackDeltaState,
        noiseState, vibrationState, before, after,
    )
}

// Zooming from the fitted view starts at scale 1 and leaves fit mode.
private fun zoomBy(fitState: MutableState<Boolean>, zoomState: MutableState<Float>, factor: Float) {
    // Clamped to 0.01..20: in fit mode, factor 1.25 gives 1.25; from zoom 18, factor 1.25 gives
    // 22.5, which is stored as 20.
    setZoom(zoomState, ((if (fitToScreen(fitState)) 1.0f else zoom(zoomState)) * factor).coerceIn(0.01f, 20.0f))
    setFitToScreen(fitState, false)
}

internal fun moveGroup(
    enabled: Boolean,
    project: KnittingProject,
    row: Int,
    sound: CounterSound,
    feedback: HapticFeedback,
    groupSizeState: MutableIntState,
    indexState: MutableIntState,
    anchorState: MutableState<Int?>,
    noiseState: MutableState<Boolean>,
    vibrationState: MutableState<Boolean>,
    step: Int,
) {
    // A group size of zero turns group navigation off.
    if (enabled && groupSize(groupSizeState) > 0) {
        val target = index(indexState) + step
        val groups = ReadingGroups(
            project.columns,
            groupSize(groupSizeState),
            project.rightToLeft(row),
            project.runs(row).flatMap { it.columns },
            anchor(anchorState),
        )
        // The target is held inside the existing groups; at least one group must exist, since
        // coerceIn throws on an empty range.
        val next = target.coerceIn(groups.ranges.indices)
        // At either end the index stays put, for example index 0 with step -1, and no sound or
        // vibration is given.
        if (next != index(indexState)) {
            setIndex(indexState, next)
            if (noise(noiseState)) {
                sound.play(step > 0, true)
            }
            if (vibration(vibrationState)) {
                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
    }
}
