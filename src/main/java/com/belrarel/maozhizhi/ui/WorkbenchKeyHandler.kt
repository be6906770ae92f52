/*
 * Serves as a key callback for the workbench. Inactive handlers and non-key-down events are
 * declined. Space and the four arrows map to a signed step that is passed to changeRow, or to
 * moveGroup for left and right while grouping, together with the captured state holders.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.FeedbackGate
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.services.CounterSound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Plain vals such as active, row and project are fixed at construction. The MutableState holders
 * are read when a key arrives, so a change to groupSize takes effect without building a new
 * handler.
 */
internal class WorkbenchKeyHandler(
    private val active: Boolean,
    private val store: ProjectStore,
    private val projectId: String,
    private val feedbackGate: FeedbackGate,
    private val feedbackScope: CoroutineScope,
    private val sounds: CounterSound,
    private val haptics: HapticFeedback,
    private val completed: MutableState<Boolean>,
    private val selectedColumns: MutableState<List<Int>>,
    private val feedbackDismissJob: MutableState<Job?>,
    private val feedbackDelta: MutableIntState,
    private val soundEnabled: MutableState<Boolean>,
    private val hapticEnabled: MutableState<Boolean>,
    private val groupSize: MutableIntState,
    private val project: KnittingProject,
    private val row: Int,
    private val groupIndex: MutableIntState,
    private val groupingOrigin: MutableState<Int?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false lets the event go on to other key handlers.
        if (!active || event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.Spacebar -> changeRow(active, store, projectId, feedbackGate, feedbackScope, sounds, haptics, completed, selectedColumns, feedbackDismissJob, feedbackDelta, soundEnabled, hapticEnabled, amount = 1, false)
            // Grouping flips the vertical arrows. With groupSize 3, Down sends 1 and Up sends -1;
            // with groupSize 0, Down sends -1 and Up sends 1.
            Key.DirectionDown -> changeRow(active, store, projectId, feedbackGate, feedbackScope, sounds, haptics, completed, selectedColumns, feedbackDismissJob, feedbackDelta, soundEnabled, hapticEnabled, if (groupSize.intValue > 0) 1 else -1, false)
            Key.DirectionUp -> changeRow(active, store, projectId, feedbackGate, feedbackScope, sounds, haptics, completed, selectedColumns, feedbackDismissJob, feedbackDelta, soundEnabled, hapticEnabled, if (groupSize.intValue > 0) -1 else 1, false)
            // Left and right step between groups only when grouping is on. Otherwise they move
            // rows by one, like the other keys.
            Key.DirectionLeft -> if (groupSize.intValue > 0) moveGroup(active, project, row, sounds, haptics, groupSize, groupIndex, groupingOrigin, soundEnabled, hapticEnabled, -1) else changeRow(active, store, projectId, feedbackGate, feedbackScope, sounds, haptics, completed, selectedColumns, feedbackDismissJob, feedbackDelta, soundEnabled, hapticEnabled, -1, false)
            Key.DirectionRight -> if (groupSize.intValue > 0) moveGroup(active, project, row, sounds, haptics, groupSize, groupIndex, groupingOrigin, soundEnabled, hapticEnabled, 1) else changeRow(active, store, projectId, feedbackGate, feedbackScope, sounds, haptics, completed, selectedColumns, feedbackDismissJob, feedbackDelta, soundEnabled, hapticEnabled, 1, false)
            else -> return false
        }
        // Any of the five handled keys reports the event as consumed, whatever the called step
        // did.
        return true
    }
}
