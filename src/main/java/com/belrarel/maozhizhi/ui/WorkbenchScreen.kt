package com.belrarel.maozhizhi.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.FeedbackGate
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.VoiceCommand
import com.belrarel.maozhizhi.services.CounterSound
import kotlin.math.roundToInt

/**
 * Monotonic time in seconds since boot, including sleep. For example, 90_500 ms becomes 90.5.
 */
private fun uptimeSeconds(): Double = SystemClock.elapsedRealtime() / 1_000.0

@Composable
fun WorkbenchScreen(store: ProjectStore, projectId: String, themeId: Int, onThemeChange: (Int) -> Unit, onBack: () -> Unit, onShare: () -> Unit, onRevise: (String) -> Unit, externallyBlocked: Boolean = false) {
    val theme = LocalYarnTheme.current
    val context = LocalContext.current
    val preferences = remember { store.preferences }
    // The test store root gets its own preferences file, so UI tests keep their reading state
    // apart from the real one.
    val readingPreferences = remember(store.root) { context.getSharedPreferences(if (store.root.name == "MaoZhiZhiUITest") "reading_test" else "reading", Context.MODE_PRIVATE) }

    val projects by store.projects.collectAsState()

    // While the project is missing from the store list, the function returns before any effect,
    // dialog or key handler is set up, so nothing is drawn.
    val project = projects.firstOrNull { it.id == projectId } ?: return

    val reduceMotion = rememberReduceMotion()

    val view = LocalView.current
    val haptic = LocalHapticFeedback.current

    val lifecycle = LocalLifecycleOwner.current.lifecycle

    val lifecycleState = lifecycle.currentStateAsState().value
    // A project with no current row is shown on its last row.
    val row = project.currentRow ?: project.totalRows
    // Each project stores its own group size. The default is 10.
    val groupSize = remember(projectId) { mutableIntStateOf(preferences.getInt("group.$projectId", 10)) }

    // Keyed on row, so the group step and group start reset whenever the row changes.
    val groupStep = remember(projectId, row) { mutableIntStateOf(0) }

    // Null until a group move sets it. Any row change clears it through the row key.
    val groupStart = remember(projectId, row) { mutableStateOf<Int?>(null) }

    val settingsDialog = remember { mutableStateOf(false) }
    val notesDialog = remember { mutableStateOf(false) }
    val completionDialog = remember { mutableStateOf(false) }
    val jumpDialog = remember { mutableStateOf(false) }
    val themeDialog = remember { mutableStateOf(false) }
    val progressDialog = remember { mutableStateOf(false) }
    val completedRowsDialog = remember { mutableStateOf(false) }
    val detailsDialog = remember { mutableStateOf(false) }
    val keepAwake = remember { mutableStateOf(preferences.getBoolean("keepAwake", true)) }
    val haptics = remember { mutableStateOf(preferences.getBoolean("haptics", true)) }
    val sounds = remember { mutableStateOf(preferences.getBoolean("counterSounds", true)) }

    // Null means no reading mode was ever saved for this project, which is kept apart from a saved
    // false.
    val readingOverride = remember(projectId) { mutableStateOf(if (preferences.contains("reading.mode.$projectId")) preferences.getBoolean("reading.mode.$projectId", false) else null) }
    val controlsVisible = remember { mutableStateOf(true) }
    val autoScroll = remember { mutableStateOf(1f) }
    val undoStack = remember { mutableStateOf(emptyList<KnittingProject>()) }
    // Filled once from the project. The slider edits this copy, and only the dialog's OK button
    // writes it back.
    val completedRows = remember { mutableIntStateOf(project.completedRows) }

    val animatedRow = remember(projectId) { Animatable(row.toFloat()) }

    val focusRequester = remember { FocusRequester() }
    val sound = remember(context) { CounterSound(context) }
    val feedbackGate = remember { FeedbackGate() }
    val feedbackDelta = remember { mutableIntStateOf(0) }

    val scope = rememberCoroutineScope()
    val warning = remember { mutableStateOf<String?>(null) }
    // Any open dialog, or a block from the caller, stops row and group changes and key focus.
    val blocked = settingsDialog.value || externallyBlocked || jumpDialog.value || themeDialog.value || progressDialog.value || completedRowsDialog.value || detailsDialog.value || notesDialog.value || completionDialog.value
    // Commands only take effect while the screen is resumed and nothing blocks it.
    val active = lifecycleState == Lifecycle.State.RESUMED && !blocked

    DisposableEffect(projectId, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // The project is read fresh from the store, not from this composition, and is
                // saved only when the flush reports a pending draft.
                store.project(projectId)?.let { if (it.flushProgressDraft(uptimeSeconds())) store.save(it) }
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    // When the view or sound changes, or the screen leaves, the player is released and the screen
    // may sleep again.
    DisposableEffect(view, sound) {
        onDispose {
            sound.release()
            view.keepScreenOn = false
        }
    }

    LaunchedEffect(keepAwake.value, active) {
        // The screen is held on only while the preference is set and the screen is active. An open
        // dialog lets it sleep.
        view.keepScreenOn = keepAwake.value && active
    }

    LaunchedEffect(groupSize.intValue, blocked) {
        // Focus comes back to the key-handling box when dialogs close, so the volume and arrow
        // keys reach it again.
        if (!blocked) focusRequester.requestFocus()
    }

    LaunchedEffect(active) {
        // Feedback that is still pending is dropped once the screen goes inactive.
        if (!active) feedbackDelta.intValue = 0
    }

    // With reduced motion the counter jumps straight to the row. Otherwise it eases there over 240
    // ms.
    LaunchedEffect(row, reduceMotion) {
        if (reduceMotion) {
            animatedRow.snapTo(row.toFloat())
        } else {
            animatedRow.animateTo(row.toFloat(), animationSpec = tween(240, easing = FastOutSlowInEasing))
        }
    }

    // The voice control is built only once, so it reads blocked and the command handler through
    // updated state, not through values captured at creation.
    val latestBlocked by rememberUpdatedState(blocked)
    val onCommand: (VoiceCommand) -> Unit = { command ->
        when (command) {
            VoiceCommand.NEXT -> workbenchScreenChangeRow(
                active, store, projectId, feedbackGate, scope, sound, haptic, completionDialog, undoStack,
                warning, feedbackDelta, sounds, haptics, 1, false,
            )
            VoiceCommand.PREVIOUS -> workbenchScreenChangeRow(
                active, store, projectId, feedbackGate, scope, sound, haptic, completionDialog, undoStack,
                warning, feedbackDelta, sounds, haptics, -1, false,
            )
            VoiceCommand.NEXT_GROUP -> workbenchScreenMoveGroup(
                active, project, row, sound, haptic, groupSize, groupStep, groupStart, sounds, haptics, 1,
            )
            VoiceCommand.PREVIOUS_GROUP -> workbenchScreenMoveGroup(
                active, project, row, sound, haptic, groupSize, groupStep, groupStart, sounds, haptics, -1,
            )
            // The row and group helpers get active passed in, but undo is checked here.
            VoiceCommand.UNDO -> if (active) {
                workbenchScreenUndo(
                    store, projectId, feedbackGate, scope, sound, haptic, completionDialog, undoStack, warning,
                    feedbackDelta, sounds, haptics,
                )
            }
        }
    }
    val latestOnCommand by rememberUpdatedState(onCommand)
    val voiceControl = remember {
        // movableContentOf keeps the voice control's state if FixedContent places it elsewhere in
        // a different layout.
        movableContentOf {
            VoiceControl(store.preferences, latestBlocked, latestOnCommand)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.paper)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    // Key-up and other event types are not consumed and pass on.
                    false
                } else {
                    when (event.key) {
                        // The volume keys count rows. Consuming the key-down stops the system from
                        // changing the volume.
                        Key.VolumeUp, Key.DirectionRight -> {
                            workbenchScreenChangeRow(
                                active, store, projectId, feedbackGate, scope, sound, haptic, completionDialog,
                                undoStack, warning, feedbackDelta, sounds, haptics, 1, false,
                            )
                            // The key is consumed even when inactive, so volume keys never change
                            // the volume on this screen.
                            true
                        }
                        Key.VolumeDown, Key.DirectionLeft -> {
                            workbenchScreenChangeRow(
                                active, store, projectId, feedbackGate, scope, sound, haptic, completionDialog,
                                undoStack, warning, feedbackDelta, sounds, haptics, -1, false,
                            )
                            true
                        }
                        Key.PageDown -> {
                            workbenchScreenMoveGroup(
                                active, project, row, sound, haptic, groupSize, groupStep, groupStart, sounds,
                                haptics, 1,
                            )
                            true
                        }
                        Key.PageUp -> {
                            workbenchScreenMoveGroup(
                                active, project, row, sound, haptic, groupSize, groupStep, groupStart, sounds,
                                haptics, -1,
                            )
                            true
                        }
                        else -> false
                    }
                }
            }
            .safeDrawingPadding(),
    ) {
        // Counter, controls and sheets of the workbench.
        FixedContent(
            project, row, theme, readingOverride, controlsVisible, autoScroll, jumpDialog, onShare, store,
            projectId, feedbackGate, scope, sound, haptic, preferences, onRevise, notesDialog, themeDialog,
            completedRows, completedRowsDialog, completionDialog, undoStack, warning, feedbackDelta, sounds,
            haptics, keepAwake, onBack, groupSize, groupStart, animatedRow, groupStep, active, detailsDialog,
            settingsDialog, voiceControl, progressDialog, readingPreferences,
        )
    }

    if (notesDialog.value) {
        ProjectNotesDialog(store, projectId) { notesDialog.value = false }
    }
    if (completionDialog.value) {
        CompletionDialog(project) { completionDialog.value = false }
    }
    if (themeDialog.value) {
        ThemePickerDialog(
            themeId,
            {
                onThemeChange(it)
                themeDialog.value = false
            },
            { themeDialog.value = false },
        )
    }
    if (progressDialog.value) {
        ProgressOverviewDialog(project, store.preferences) { progressDialog.value = false }
    }
    if (detailsDialog.value) {
        AlertDialog(
            onDismissRequest = { detailsDialog.value = false },
            confirmButton = {
                TextButton(onClick = { detailsDialog.value = false }) {
                    Text(stringResource(R.string.ok_button))
                }
            },
            title = { Text(stringResource(R.string.work_details), color = theme.ink) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each technique is listed once, even when several runs of the row use it.
                    for (symbol in project.runs(row).mapNotNull { it.symbol }.distinctBy { it.id }) {
                        Text(techniqueTitle(symbol) + " \u00b7 " + techniqueDetail(symbol), fontSize = 13.sp)
                    }
                    ShapingRowSummary(project, row)
                    project.addressOf(row)?.let { address ->
                        Text(stringResource(R.string.work_repeat, address.repeatNumber, address.rowInRepeat))
                    }
                    // The finishing note shows only on the last row.
                    if (row == project.totalRows) {
                        project.finishingNote?.let { Text(it) }
                    }
                }
            },
            containerColor = theme.paper,
        )
    }
    if (completedRowsDialog.value) {
        // OK reads the project again from the store and does nothing if it is gone. The deep copy
        // leaves current untouched, so both the old and the new state reach
        // workbenchScreenSaveProgress.
        AlertDialog(
            onDismissRequest = { completedRowsDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val current = store.project(projectId) ?: return@TextButton
                        val updated = current.deepCopy()
                        updated.setProgress(completedRows.intValue, System.currentTimeMillis(), uptimeSeconds())
                        workbenchScreenSaveProgress(
                            feedbackGate, store, scope, sound, haptic, completionDialog, undoStack, warning,
                            feedbackDelta, sounds, haptics, current, updated,
                        )
                        completedRowsDialog.value = false
                    },
                ) {
                    Text(stringResource(R.string.ok_button))
                }
            },
            dismissButton = {
                TextButton(onClick = { completedRowsDialog.value = false }) {
                    Text(stringResource(R.string.cancel_button))
                }
            },
            title = { Text(stringResource(R.string.work_completed_rows)) },
            text = {
                Column {
                    Text("${completedRows.intValue} / ${project.totalRows}")
                    // Values snap to whole rows from 0 to totalRows. For example, 12.6 becomes 13.
                    Slider(
                        value = completedRows.intValue.toFloat(),
                        onValueChange = { completedRows.intValue = it.roundToInt() },
                        valueRange = 0f..project.totalRows.toFloat(),
                    )
                }
            },
            containerColor = theme.paper,
        )
    }
}
