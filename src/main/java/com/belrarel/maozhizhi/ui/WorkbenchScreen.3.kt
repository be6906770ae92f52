package com.belrarel.maozhizhi.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.FeedbackGate
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.ReadingGroups
import com.belrarel.maozhizhi.services.CounterSound
import kotlinx.coroutines.CoroutineScope

// Items of the workbench screen's overflow dropdown menu.
@Composable
private fun ColumnScope.workbenchMenuItems(
    project: KnittingProject,
    menuExpanded: MutableState<Boolean>,
    counterSoundsOn: MutableState<Boolean>,
    hapticsOn: MutableState<Boolean>,
    keepAwakeOn: MutableState<Boolean>,
    rowDialogShown: MutableState<Boolean>,
    rowSheetShown: MutableState<Boolean>,
    groupPickerShown: MutableState<Boolean>,
    completedRowsState: MutableIntState,
    undoRows: MutableState<List<Int>>,
    undoAnchor: MutableState<List<Int?>>,
    undoQuad: MutableState<List<Boolean?>>,
    undoIndex: MutableIntState,
    gate: FeedbackGate,
    sound: CounterSound,
    preferences: SharedPreferences,
    projectId: String,
    store: ProjectStore,
    scope: CoroutineScope,
    feedback: HapticFeedback,
    onAction: () -> Unit,
    onNewDraft: (String) -> Unit,
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_reading_grouping)) },
        onClick = {
            menuExpanded.value = false
            groupPickerShown.value = true
        },
    )

    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_tutorial)) },
        onClick = {
            menuExpanded.value = false
            onAction()
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_row_info)) },
        onClick = {
            menuExpanded.value = false
            rowSheetShown.value = true
        },
    )
    // Seeds the dialog with the project's current count before it is shown.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_completed_rows)) },
        onClick = {
            menuExpanded.value = false
            completedRowsState.value = project.completedRows
            rowDialogShown.value = true
        },
    )
    // Enabled only while the project holds a previous completed-row count.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_undo_stitch)) },
        onClick = {
            menuExpanded.value = false
            undo(store, projectId, gate, scope, sound, feedback, undoRows, undoAnchor, undoQuad, undoIndex, counterSoundsOn, hapticsOn)
        },
        enabled = project.previousCompletedRows != null,
    )
    // Toggle items leave the menu open so the check mark updates in place; each change is written
    // to preferences with an asynchronous apply.
    DropdownMenuItem(
        text = {
            Text(
                stringResource(R.string.screen_awake) +
                    if (keepAwakeOn.value) " ✓" else ""
            )
        },
        onClick = {
            keepAwakeOn.value = !keepAwakeOn.value
            preferences.edit().putBoolean("keepAwake", keepAwakeOn.value).apply()
        },
    )
    DropdownMenuItem(
        text = {
            Text(
                stringResource(R.string.haptics) +
                    if (hapticsOn.value) " ✓" else ""
            )
        },
        onClick = {
            hapticsOn.value = !hapticsOn.value
            preferences.edit().putBoolean("haptics", hapticsOn.value).apply()
        },
    )
    DropdownMenuItem(
        text = {
            Text(
                stringResource(R.string.counter_sounds) +
                    if (counterSoundsOn.value) " ✓" else ""
            )
        },
        onClick = {
            counterSoundsOn.value = !counterSoundsOn.value
            preferences.edit().putBoolean("counterSounds", counterSoundsOn.value).apply()
        },
    )
    // The caller is told about the new draft only when the store reports a successful save.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_new_draft)) },
        onClick = {
            menuExpanded.value = false
            val fresh = project.newDraft()
            if (store.save(fresh)) onNewDraft(fresh.id)
        },
    )
}

/**
 * Switches the reading group for a row while keeping the selected stitch, then stores the choice
 * under a per-project key.
 */
private fun applyReadingGroup(
    project: KnittingProject,
    group: Int,
    selectedIndex: MutableIntState,
    currentGroup: MutableIntState,
    row: Int,
    preferences: SharedPreferences,
    projectId: String,
    selectedStart: MutableState<Int?>,
) {
    val patternColumns = project.columns
    // The old selection must be resolved before currentGroup or selectedStart change below,
    // because both feed the ReadingGroups that maps the index to a stitch.
    val previousGroup = currentGroup.intValue
    val previousDirection = project.rightToLeft(row)
    // Flattens the row's runs into the stitch columns in run order, the same order used again
    // after the switch.
    val previousStitches = project.runs(row).flatMap { run -> run.columns }
    val previousStart = selectedStart.value
    val previousSelected = ReadingGroups(
        patternColumns,
        previousGroup,
        previousDirection,
        previousStitches,
        previousStart
    ).selected(selectedIndex.intValue).firstOrNull()

    // A positive group anchors the new grouping at the stitch that was selected; zero or less
    // clears the anchor.
    selectedStart.value = if (group > 0) previousSelected else null
    currentGroup.intValue = group

    val newColumns = project.columns
    val newDirection = project.rightToLeft(row)
    val newStitches = project.runs(row).flatMap { run -> run.columns }
    val newStart = selectedStart.value
    // Maps the remembered stitch into the new grouping so the selection stays on the same stitch
    // rather than the same index.
    val newIndex = ReadingGroups(
        newColumns,
        group,
        newDirection,
        newStitches,
        newStart
    ).indexContaining(previousSelected)
    selectedIndex.intValue = newIndex

    // Persist the reading-group choice per project.
    preferences.edit().putInt("group.$projectId", group).apply()
}
