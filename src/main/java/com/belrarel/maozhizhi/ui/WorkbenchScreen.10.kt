package com.belrarel.maozhizhi.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.VoiceCommand
import kotlinx.coroutines.Job

// Small functions that read and write the state values used by the workbench screen,
// its chart window and its hold counter.

private fun projectList(state: State<List<KnittingProject>>): List<KnittingProject> = state.value

/**
 * intValue stores an unboxed Int; readers that observed it recompose after the write.
 */
private fun assignIntState7(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun assignIntState10(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun assignInteger13(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun assignBoolean49(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun assignIntList58(state: MutableState<List<Int>>, value: List<Int>) {
    state.value = value
}

private fun assignIntState61(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun assignIntState68(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Replacing or clearing the stored Job does not cancel the previous one; it keeps running unless
 * cancelled elsewhere.
 */
private fun assignJob71(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun readBoolean79(state: State<Boolean>): Boolean = state.value

/**
 * The handler is read from state at each call, so code that keeps running sees the most recently
 * stored handler rather than the one present when it started.
 */
private fun readVoiceCommand81(state: State<(VoiceCommand) -> Unit>): (VoiceCommand) -> Unit = state.value

private fun readFloatHandler1(state: State<(Float) -> Unit>): (Float) -> Unit = state.value

private fun readFloat2(state: State<Float>): Float = state.value

private fun readIntHandler3(state: State<(Int) -> Unit>): (Int) -> Unit = state.value

private fun readAction4(state: State<() -> Unit>): () -> Unit = state.value

private fun readFloat5(state: State<Float>): Float = state.value
