/*
 * Runs the row-counting workbench for one knitting project, plus the progress overview and timing
 * log reached from it. WorkbenchScreen reads the project from the store's project flow, holds the
 * screen state (dialog flags, reading groups, zoom, feedback toggles) and hands it to
 * FixedContent, which lays out the chart or the long-row reader with the counters. Progress
 * changes from keys, voice commands, the hold counters and the menu go through changeRow or undo
 * into saveProgress; the completed-rows dialog calls saveProgress directly. saveProgress saves an
 * edited deep copy and then drives the pulse, sound and haptics through a FeedbackGate. Row input
 * acts only while the screen is resumed and no dialog is open, and the screen itself redraws only
 * from what the project flow emits.
 */
package com.belrarel.maozhizhi.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.ChartLayout
import com.belrarel.maozhizhi.domain.FeedbackGate
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.ReadingGroups
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.TimingKind
import com.belrarel.maozhizhi.domain.TimingQuality
import com.belrarel.maozhizhi.domain.VoiceCommand
import com.belrarel.maozhizhi.domain.timingSession
import com.belrarel.maozhizhi.domain.timingSummary
import com.belrarel.maozhizhi.services.CounterSound
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Seconds since boot from elapsedRealtime, which keeps counting through deep sleep and is not
 * moved by wall-clock changes; e.g. 90 500 ms gives 90.5. Progress and timing calls here pass it
 * next to System.currentTimeMillis, so the project gets both a wall-clock and a monotonic time for
 * each change.
 */
internal fun uptimeSeconds(): Double = SystemClock.elapsedRealtime() / 1_000.0

/**
 * Composable workbench for the project with the given id; it emits nothing while that id is
 * missing from the store's current list. The externallyBlocked flag lets the caller stop row input
 * the same way an open dialog on this screen does, and onRevise receives the id of a newly saved
 * draft.
 */
@Composable
fun WorkbenchScreen(store: ProjectStore, projectId: String, themeId: Int, onThemeChange: (Int) -> Unit, onBack: () -> Unit, onShare: () -> Unit, onRevise: (String) -> Unit, externallyBlocked: Boolean = false) {
    val theme = LocalYarnTheme.current
    val context = LocalContext.current
    val preferences = remember { store.preferences }
    // Reading marks live in their own preferences file. The UI test store, whose root directory is
    // named MaoZhiZhiUITest, gets a separate file, so test runs and real use keep their marks
    // apart; the value is keyed on the root, so another store reopens the matching file.
    val readingPreferences = remember(store.root) { context.getSharedPreferences(if (store.root.name == "MaoZhiZhiUITest") "reading_test" else "reading", Context.MODE_PRIVATE) }

    val projects by store.projects.collectAsState()

    // Early return: with no matching project nothing below is composed, dialogs included, until
    // the flow emits a list that contains the id again.
    val project = projects.firstOrNull { it.id == projectId } ?: return

    val reduceMotion = rememberReduceMotion()

    val view = LocalView.current
    val haptic = LocalHapticFeedback.current

    val lifecycle = LocalLifecycleOwner.current.lifecycle

    val lifecycleState = lifecycle.currentStateAsState().value
    // A finished project has no current row, so the screen keeps working on the last row; the
    // chart, groups and status all use this value.
    val row = project.currentRow ?: project.totalRows
    // Reading-group size saved per project under group.<id>, defaulting to 10 columns; zero or
    // less stands for reading the row whole. Keyed on projectId, so switching projects reloads it
    // from the preferences.
    val groupSize = remember(projectId) { mutableIntStateOf(preferences.getInt("group.$projectId", 10)) }

    // Index of the selected reading group. It is keyed on row as well, so moving to another row
    // starts again at group 0.
    val groupStep = remember(projectId, row) { mutableIntStateOf(0) }

    // Column that anchors the grouping, set by applyReadingGroup; it is also dropped whenever the
    // row changes, so each new row is grouped without an anchor until the size is changed again.
    val groupStart = remember(projectId, row) { mutableStateOf<Int?>(null) }

    val groupDialog = remember { mutableStateOf(false) }
    // True while the long-row reader's own group dialog is open.
    val readerGrouping = remember { mutableStateOf(false) }
    val notesDialog = remember { mutableStateOf(false) }
    val completionDialog = remember { mutableStateOf(false) }
    val jumpDialog = remember { mutableStateOf(false) }
    val themeDialog = remember { mutableStateOf(false) }
    val progressDialog = remember { mutableStateOf(false) }
    val completedRowsDialog = remember { mutableStateOf(false) }
    val detailsDialog = remember { mutableStateOf(false) }
    // The three feedback toggles are read once from the shared preferences, each defaulting to on;
    // workbenchMenuItems flips them and writes them back under these same keys.
    val keepAwake = remember { mutableStateOf(preferences.getBoolean("keepAwake", true)) }
    val haptics = remember { mutableStateOf(preferences.getBoolean("haptics", true)) }
    val sounds = remember { mutableStateOf(preferences.getBoolean("counterSounds", true)) }

    // Per-project reading-mode choice: null while none is saved, which lets FixedContent decide
    // from the fitted cell size. contains() is checked first because getBoolean alone cannot tell
    // a saved false from a missing key.
    val readingOverride = remember(projectId) { mutableStateOf(if (preferences.contains("reading.mode.$projectId")) preferences.getBoolean("reading.mode.$projectId", false) else null) }
    // Chart zoom starts fitted to the pane at scale 1 on each visit; neither value is written to
    // the preferences.
    val fitWidth = remember { mutableStateOf(true) }
    val zoomLevel = remember { mutableStateOf(1f) }
    // Columns of the run picked in the instruction chips; saveProgress clears it after each
    // counted change, so the outline does not carry over to the new row.
    val selectedColumns = remember { mutableStateOf(emptyList<Int>()) }
    // Pending value shared by the completed-rows slider and the jump dialog; the menu item and
    // openJump both reset it to the saved count before showing either.
    val completedRows = remember { mutableIntStateOf(project.completedRows) }

    // Row position that can sit between two whole rows while the chart slides. It starts at the
    // current row, so the first frame shows no animation.
    val animatedRow = remember(projectId) { Animatable(row.toFloat()) }

    val focusRequester = remember { FocusRequester() }
    val sound = remember(context) { CounterSound(context) }
    // One gate per screen, shared by every saved progress change; its confirm result decides
    // whether a change gets any feedback, and shouldPlay whether sound and vibration follow.
    val feedbackGate = remember { FeedbackGate() }
    // Signed row change of the last counted step, drawn as a border pulse on the matching counter;
    // 0 means no pulse.
    val feedbackDelta = remember { mutableIntStateOf(0) }

    val scope = rememberCoroutineScope()
    // Job that clears feedbackDelta after a delay. saveProgress cancels the pending one before
    // starting a new one, so a quick second tap still keeps its pulse for the full 900 ms.
    val feedbackDismissJob = remember { mutableStateOf<Job?>(null) }
    // Any open dialog, the reader's own grouping dialog or the caller's flag makes the screen
    // blocked. Blocked stops row input, lets the display sleep, is passed to voice control and
    // holds focus requests back.
    val blocked = groupDialog.value || readerGrouping.value || externallyBlocked || jumpDialog.value || themeDialog.value || progressDialog.value || completedRowsDialog.value || detailsDialog.value || notesDialog.value || completionDialog.value
    // Row and group input acts only while this is true: lifecycle resumed and nothing blocking.
    // changeRow and moveGroup receive it as their enabled flag, and the counters use it to grey
    // out.
    val active = lifecycleState == Lifecycle.State.RESUMED && !blocked

    // Flushes an unsaved progress draft when the screen stops. The project is reread from the
    // store rather than taken from this composition, and it is saved only when flushProgressDraft
    // returns true.
    DisposableEffect(projectId, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                store.project(projectId)?.let { if (it.flushProgressDraft(uptimeSeconds())) store.save(it) }
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    // Releases the counter sound and lets the display sleep again when the screen leaves
    // composition or when the view or sound instance changes.
    DisposableEffect(view, sound) {
        onDispose {
            sound.close()
            view.keepScreenOn = false
        }
    }

    // Keep-awake holds only while active, so pausing the screen or opening a dialog lets the
    // display sleep even with the option on.
    LaunchedEffect(keepAwake.value, active) {
        view.keepScreenOn = keepAwake.value && active
    }

    // The root box must hold focus for onPreviewKeyEvent to see volume, arrow and page keys. Focus
    // is requested again once a dialog closes and after the group size changes, never while
    // blocked.
    LaunchedEffect(groupSize.intValue, blocked) {
        if (!blocked) focusRequester.requestFocus()
    }

    // Drops the pulse as soon as the screen turns inactive, so a dialog or a pause does not leave
    // the outline showing.
    LaunchedEffect(active) {
        if (!active) feedbackDelta.intValue = 0
    }

    // Slides the chart to the new row over 240 ms, or snaps at once with reduced motion. A new row
    // relaunches the effect, which cancels an animation still running and starts from the current
    // animated position.
    LaunchedEffect(row, reduceMotion) {
        if (reduceMotion) {
            animatedRow.snapTo(row.toFloat())
        } else {
            animatedRow.animateTo(row.toFloat(), animationSpec = tween(240, easing = FastOutSlowInEasing))
        }
    }

    // voiceControl is remembered once, so it reads blocked and the command handler through these
    // updated states instead of keeping the values captured on its first composition.
    val latestBlocked by rememberUpdatedState(blocked)
    // Voice commands do what the matching keys do: NEXT and PREVIOUS step one row without the jump
    // flag, and the group commands move the reading group by one.
    val onCommand: (VoiceCommand) -> Unit = { command ->
        when (command) {
            VoiceCommand.NEXT -> changeRow(
                active, store, projectId, feedbackGate, scope, sound, haptic, completionDialog, selectedColumns,
                feedbackDismissJob, feedbackDelta, sounds, haptics, 1, false,
            )
            VoiceCommand.PREVIOUS -> changeRow(
                active, store, projectId, feedbackGate, scope, sound, haptic, completionDialog, selectedColumns,
                feedbackDismissJob, feedbackDelta, sounds, haptics, -1, false,
            )
            VoiceCommand.NEXT_GROUP -> moveGroup(
                active, project, row, sound, haptic, groupSize, groupStep, groupStart, sounds, haptics, 1,
            )
            VoiceCommand.PREVIOUS_GROUP -> moveGroup(
                active, project, row, sound, haptic, groupSize, groupStep, groupStart, sounds, haptics, -1,
            )
            // undo takes no enabled flag, so the active check is made here instead.
            VoiceCommand.UNDO -> if (active) {
                undo(
                    store, projectId, feedbackGate, scope, sound, haptic, completionDialog, selectedColumns, feedbackDismissJob,
                    feedbackDelta, sounds, haptics,
                )
            }
        }
    }
    val latestOnCommand by rememberUpdatedState(onCommand)
    // movableContentOf keeps VoiceControl's state when it moves between the top bar on narrow
    // screens and the side rail on wide ones, instead of starting it fresh at each switch.
    val voiceControl = remember {
        movableContentOf {
            VoiceControl(store.preferences, latestBlocked, latestOnCommand)
        }
    }

    // Keys are read in the preview pass, before any child sees them. Returning true consumes the
    // event, which keeps the volume keys from reaching the system volume handling while this
    // screen has focus.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.paper)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    // Only key-down events act; everything else returns false and is passed on.
                    false
                } else {
                    when (event.key) {
                        // Right arrow and volume up count one row forward, left arrow and volume
                        // down one back. The key is consumed even when the screen is inactive and
                        // changeRow ignores it.
                        Key.VolumeUp, Key.DirectionRight -> {
                            changeRow(
                                active, store, projectId, feedbackGate, scope, sound, haptic, completionDialog,
                                selectedColumns, feedbackDismissJob, feedbackDelta, sounds, haptics, 1, false,
                            )
                            true
                        }
                        Key.VolumeDown, Key.DirectionLeft -> {
                            changeRow(
                                active, store, projectId, feedbackGate, scope, sound, haptic, completionDialog,
                                selectedColumns, feedbackDismissJob, feedbackDelta, sounds, haptics, -1, false,
                            )
                            true
                        }
                        // Page keys move through the reading groups of the current row, clamped at
                        // the first and last group.
                        Key.PageDown -> {
                            moveGroup(
                                active, project, row, sound, haptic, groupSize, groupStep, groupStart, sounds,
                                haptics, 1,
                            )
                            true
                        }
                        Key.PageUp -> {
                            moveGroup(
                                active, project, row, sound, haptic, groupSize, groupStep, groupStart, sounds,
                                haptics, -1,
                            )
                            true
                        }
                        // Space and the Up/Down keys go to the workbench key handler.
                        else -> WorkbenchKeyHandler(
                            active, store, projectId, feedbackGate, scope, sound, haptic, completionDialog, selectedColumns,
                            feedbackDismissJob, feedbackDelta, sounds, haptics, groupSize, project, row, groupStep, groupStart,
                        )(event)
                    }
                }
            }
            .safeDrawingPadding(),
    ) {
        // Counter, controls and sheets of the workbench.
        FixedContent(
            project, row, theme, readingOverride, fitWidth, zoomLevel, jumpDialog, onShare, store,
            projectId, feedbackGate, scope, sound, haptic, preferences, onRevise, notesDialog, themeDialog,
            completedRows, completedRowsDialog, completionDialog, selectedColumns, feedbackDismissJob, feedbackDelta, sounds,
            haptics, keepAwake, onBack, groupSize, groupStart, animatedRow, groupStep, active, detailsDialog,
            groupDialog, voiceControl, progressDialog, readingPreferences, readerGrouping,
        )
    }

    // Dialogs owned by this screen. Each closes by setting its flag back to false, and while any
    // of these flags is true the screen counts as blocked.
    if (notesDialog.value) {
        ProjectNotesDialog(store, projectId) { notesDialog.value = false }
    }
    if (completionDialog.value) {
        CompletionDialog(project) { completionDialog.value = false }
    }
    // A picked theme is passed up and also closes the picker; dismissing closes it without a
    // change.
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
                    // One line per technique in the row: runs without a symbol are skipped, and
                    // repeated symbols, compared by id, are listed once.
                    for (symbol in project.runs(row).mapNotNull { it.symbol }.distinctBy { it.id }) {
                        Text(techniqueTitle(symbol) + " \u00b7 " + techniqueDetail(symbol), fontSize = 13.sp)
                    }
                    ShapingRowSummary(project, row)
                    // Shown only when the row lies in a repeat, with its repeat number and the
                    // row's position inside it.
                    project.addressOf(row)?.let { address ->
                        Text(stringResource(R.string.work_repeat, address.repeatNumber, address.rowInRepeat))
                    }
                    // The finishing note appears on the last row only.
                    if (row == project.totalRows) {
                        project.finishingNote?.let { Text(it) }
                    }
                }
            },
            containerColor = theme.paper,
        )
    }
    // Sets the completed rows to the slider value. The stored project is reread and edited as a
    // deep copy, so saveProgress can compare before and after, save the copy and give the usual
    // feedback; Cancel leaves the pending value unsaved.
    if (completedRowsDialog.value) {
        AlertDialog(
            onDismissRequest = { completedRowsDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val current = store.project(projectId) ?: return@TextButton
                        val updated = current.deepCopy()
                        updated.setProgress(completedRows.intValue, System.currentTimeMillis(), uptimeSeconds())
                        saveProgress(
                            feedbackGate, store, scope, sound, haptic, completionDialog, selectedColumns, feedbackDismissJob,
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
                    // Slider from 0 to the total rows; each position is rounded to a whole row,
                    // e.g. 12.6 becomes 13.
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

/**
 * Reads the reading-group size; zero or less turns grouping off in moveGroup, FixedContent and the
 * group dialog.
 */
internal fun groupSize(state: MutableIntState): Int = state.intValue

private fun index(state: MutableIntState): Int = state.intValue

/**
 * Anchor column of the grouping, null while none is set.
 */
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

/**
 * Saved reading-mode choice, null when the project has none.
 */
private fun choice(state: MutableState<Boolean?>): Boolean? = state.value

private fun fitToScreen(state: MutableState<Boolean>): Boolean = state.value

private fun setFitToScreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Zoom factor applied to the fitted cell size; it only takes effect while fit mode is off.
 */
private fun zoom(state: MutableState<Float>): Float = state.value

private fun setZoom(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun selectedColumns(state: MutableState<List<Int>>): List<Int> = state.value

private fun refresh(state: MutableIntState): Int = state.intValue

/**
 * Signed row change of the last counted step, 0 while no pulse shows.
 */
private fun feedbackDelta(state: MutableIntState): Int = state.intValue

private fun job(state: MutableState<Job?>): Job? = state.value

// Records a timing session while the screen is resumed and closes it when paused or disposed.
private fun DisposableEffectScope.trackTiming(
    lifecycle: Lifecycle,
    store: ProjectStore,
    projectId: String,
): DisposableEffectResult {
    // Remembers whether a session is open, so calls repeating the current state do nothing and
    // only a change opens or closes a session.
    var resumed = false
    fun session(value: Boolean) {
        if (value != resumed) {
            resumed = value
            // Each transition is recorded on a fresh deep copy of the stored project, which is
            // then saved; with no such project nothing is recorded, though the flag still changes.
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
    // Opens the session at once when the screen is already resumed. Registering the observer can
    // also deliver ON_RESUME; whichever comes first opens the session and the flag turns the other
    // into a no-op.
    session(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    // Disposal closes an open session, so leaving the screen or switching project ends the timing
    // even without a pause event.
    return onDispose { lifecycle.removeObserver(observer); session(false) }
}

/**
 * Commits a progress change and gives its feedback. before is the project as stored, after the
 * edited copy. Nothing is saved unless the completed-row counts differ, so any other edit in after
 * is dropped when a step leaves the count unchanged. jump is only passed on to the gate's
 * shouldPlay.
 */
private fun saveProgress(
    gate: FeedbackGate,
    store: ProjectStore,
    scope: CoroutineScope,
    sound: CounterSound,
    feedback: HapticFeedback,
    congratsState: MutableState<Boolean>,
    selectedColumnsState: MutableState<List<Int>>,
    jobState: MutableState<Job?>,
    feedbackDeltaState: MutableIntState,
    noiseState: MutableState<Boolean>,
    vibrationState: MutableState<Boolean>,
    before: KnittingProject,
    after: KnittingProject,
    jump: Boolean = false,
) {
    if (before.completedRows != after.completedRows) {
        // store.save runs first, as an argument, and the gate receives its result along with both
        // counts; a null delta means the change gets no congratulation, pulse, sound or vibration.
        val delta = gate.confirm(before.completedRows, after.completedRows, store.save(after))
        if (delta != null) {
            // Finishing the last row shows the congratulation dialog once.
            if (after.completedRows == after.totalRows && before.completedRows < before.totalRows) {
                setCongrats(congratsState, true)
            }
            // After a counted change the chosen run is cleared, the previous clear-job is
            // cancelled and the new delta shown; e.g. a step from 9 to 10 completed rows sets 1
            // and outlines the plus counter.
            assignIntList(selectedColumnsState, emptyList())
            job(jobState)?.cancel()
            assignIntState(feedbackDeltaState, delta)
            // The row change indicator is cleared again after a short moment.
            assignJob(jobState, scope.launch {
                // 900 ms later the pulse goes back to 0, unless a newer change has cancelled this
                // job first.
                delay(900L)
                assignIntState(feedbackDeltaState, 0)
            })
            // The gate receives the jump flag and the current uptime and can hold back sound and
            // vibration while the count itself still changes.
            if (gate.shouldPlay(jump, uptimeSeconds())) {
                if (noise(noiseState)) {
                    // The sound gets true for a forward change and false for a backward one.
                    sound.play(delta > 0)
                }
                if (vibration(vibrationState)) {
                    // Forward changes use LongPress and backward ones TextHandleMove, so the two
                    // directions feel different.
                    feedback.performHapticFeedback(
                        if (delta > 0) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove
                    )
                }
            }
        }
    }
}

/**
 * Applies a row change to the stored project. Without jump, step moves by amount rows; with jump,
 * setProgress sets the completed rows to the stored count plus amount, e.g. 9 completed and amount
 * 3 gives 12. Does nothing while disabled or when the project is no longer in the store.
 */
internal fun changeRow(
    enabled: Boolean,
    store: ProjectStore,
    projectId: String,
    gate: FeedbackGate,
    scope: CoroutineScope,
    sound: CounterSound,
    feedback: HapticFeedback,
    congratsState: MutableState<Boolean>,
    selectedColumnsState: MutableState<List<Int>>,
    jobState: MutableState<Job?>,
    feedbackDeltaState: MutableIntState,
    noiseState: MutableState<Boolean>,
    vibrationState: MutableState<Boolean>,
    amount: Int,
    jump: Boolean,
) {
    if (!enabled) return
    // Reread from the store rather than taken from a composed value, so quick successive taps each
    // start from the last saved count.
    val before = store.project(projectId) ?: return
    // The edit goes on a deep copy; before stays as read, so saveProgress can compare the two
    // counts.
    val after = before.deepCopy()
    if (jump) {
        after.setProgress(after.completedRows + amount, System.currentTimeMillis(), uptimeSeconds())
    } else {
        after.step(amount, System.currentTimeMillis(), uptimeSeconds())
    }
    saveProgress(
        gate, store, scope, sound, feedback, congratsState, selectedColumnsState, jobState, feedbackDeltaState,
        noiseState, vibrationState, before, after, jump,
    )
}

/**
 * Reverts the last progress step through the project's own undo and commits it like any other
 * change; callers check active themselves. If undoProgress leaves the count as it was,
 * saveProgress saves nothing.
 */
private fun undo(
    store: ProjectStore,
    projectId: String,
    gate: FeedbackGate,
    scope: CoroutineScope,
    sound: CounterSound,
    feedback: HapticFeedback,
    congratsState: MutableState<Boolean>,
    selectedColumnsState: MutableState<List<Int>>,
    jobState: MutableState<Job?>,
    feedbackDeltaState: MutableIntState,
    noiseState: MutableState<Boolean>,
    vibrationState: MutableState<Boolean>,
) {
    val before = store.project(projectId) ?: return
    val after = before.deepCopy()
    after.undoProgress(System.currentTimeMillis(), uptimeSeconds())
    saveProgress(
        gate, store, scope, sound, feedback, congratsState, selectedColumnsState, jobState, feedbackDeltaState,
        noiseState, vibrationState, before, after,
    )
}

// Zooming from the fitted view starts at scale 1 and leaves fit mode.
private fun zoomBy(fitState: MutableState<Boolean>, zoomState: MutableState<Float>, factor: Float) {
    // Example from the fitted view: zoom in gives 1 × 1.25 = 1.25, again 1.5625, and zoom out from
    // there 1.25. The factor stays within 0.01..20, and FixedContent further keeps the drawn cell
    // within 2..80dp.
    setZoom(zoomState, ((if (fitToScreen(fitState)) 1.0f else zoom(zoomState)) * factor).coerceIn(0.01f, 20.0f))
    // Any zoom leaves fit mode; only the reset button in ChartTools returns to it.
    setFitToScreen(fitState, false)
}

/**
 * Moves the selected reading group by step, clamped to the row's first and last group, with a
 * sound and haptic tick only when the index really changes. Does nothing while disabled or while
 * grouping is off.
 */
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
    if (enabled && groupSize(groupSizeState) > 0) {
        val target = index(indexState) + step
        // Groups are rebuilt from the project's columns, the row's direction, the columns of its
        // runs and the anchor, the same inputs FixedContent uses, so the index here matches the
        // groups on screen.
        val groups = ReadingGroups(
            project.columns,
            groupSize(groupSizeState),
            project.rightToLeft(row),
            project.runs(row).flatMap { it.columns },
            anchor(anchorState),
        )
        // Clamping makes the ends stop: at group 0 a step of -1 gives -1, which is clamped back to
        // 0, so the index is unchanged and nothing plays.
        val next = target.coerceIn(groups.ranges.indices)
        if (next != index(indexState)) {
            assignIntState(indexState, next)
            if (noise(noiseState)) {
                // The sound follows the step's direction; the extra true argument is not passed
                // for row changes.
                sound.play(step > 0, true)
            }
            if (vibration(vibrationState)) {
                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
    }
}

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
    congratsState: MutableState<Boolean>,
    selectedColumnsState: MutableState<List<Int>>,
    jobState: MutableState<Job?>,
    feedbackDeltaState: MutableIntState,
    gate: FeedbackGate,
    sound: CounterSound,
    preferences: SharedPreferences,
    projectId: String,
    store: ProjectStore,
    scope: CoroutineScope,
    feedback: HapticFeedback,
    onTutorial: () -> Unit,
    onNewDraft: (String) -> Unit,
) {
    // Closes the menu and opens the group dialog in FixedContent.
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
            onTutorial()
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_row_info)) },
        onClick = {
            menuExpanded.value = false
            rowSheetShown.value = true
        },
    )
    // Seeds the slider with the saved count before opening, so an earlier cancelled slider value
    // does not carry over.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_completed_rows)) },
        onClick = {
            menuExpanded.value = false
            completedRowsState.value = project.completedRows
            rowDialogShown.value = true
        },
    )
    // Enabled only while the project has a previous completed-row value to return to.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.menu_undo_stitch)) },
        onClick = {
            menuExpanded.value = false
            undo(store, projectId, gate, scope, sound, feedback, congratsState, selectedColumnsState, jobState, feedbackDeltaState, counterSoundsOn, hapticsOn)
        },
        enabled = project.previousCompletedRows != null,
    )
    // The three toggles keep the menu open, flip their state and save it at once under the key
    // WorkbenchScreen reads on start; the tick after the label shows the current setting.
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
    // Saves a new draft made from this project and opens it through onNewDraft only when
    // store.save returns true.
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
 * Changes the reading-group size while keeping the reader on the same part of the row. The first
 * column of the selected group under the old size becomes the anchor of the new grouping, and the
 * index moves to the group containing that column. A size of 0 clears the anchor. The new size is
 * saved per project.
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
    val previousGroup = currentGroup.intValue
    val previousDirection = project.rightToLeft(row)
    val previousStitches = project.runs(row).flatMap { run -> run.columns }
    val previousStart = selectedStart.value
    // First column of the currently selected group, or null when that group has none.
    val previousSelected = ReadingGroups(
        patternColumns,
        previousGroup,
        previousDirection,
        previousStitches,
        previousStart
    ).selected(selectedIndex.intValue).firstOrNull()

    // The anchor is set before the new groups are built, because it is one of their inputs.
    selectedStart.value = if (group > 0) previousSelected else null
    currentGroup.intValue = group

    val newColumns = project.columns
    val newDirection = project.rightToLeft(row)
    val newStitches = project.runs(row).flatMap { run -> run.columns }
    val newStart = selectedStart.value
    val newIndex = ReadingGroups(
        newColumns,
        group,
        newDirection,
        newStitches,
        newStart
    ).indexContaining(previousSelected)
    // If the selected group began at column 20, the new grouping is anchored at column 20 and the
    // index becomes that of the group containing it.
    selectedIndex.intValue = newIndex

    // Persist the reading-group choice per project.
    preferences.edit().putInt("group.$projectId", group).apply()
}

@Composable
private fun CounterSection(
    project: KnittingProject,
    completedRows: MutableIntState,
) {
    // Body of the jump dialog: a stepper from 0 to the total rows (0..0 for an empty chart)
    // editing the pending count, which the dialog applies on OK.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        StepperRow(
            label = stringResource(R.string.counter_completed),
            value = completedRows.intValue,
            range = 0..max(0, project.totalRows),
            onChange = { completedRows.intValue = it },
        )
        // Shows the change from the saved completed rows to the edited value
        Text(text = stringResource(R.string.progress_change, project.completedRows, completedRows.intValue))
        Text(text = stringResource(R.string.progress_correctNote), fontSize = 12.sp)
    }
}

/**
 * Two-line status: the row label or the finished text, then the row's side and working direction.
 */
@Composable
private fun StatusBlock(project: KnittingProject, currentRowNumber: Int) {
    val theme = LocalYarnTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = if (project.currentRow == null) {
                stringResource(R.string.work_finished)
            } else {
                workLabel(project, currentRowNumber)
            },
            color = theme.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = buildString {
                // Side and direction are taken for currentRowNumber, which on a finished project
                // is the last row.
                append(stringResource(if (project.rightSide(currentRowNumber)) R.string.side_right else R.string.side_wrong))
                append(" · ")
                append(stringResource(if (project.rightToLeft(currentRowNumber)) R.string.direction_rtl else R.string.direction_ltr))
            },
            color = theme.ink.copy(alpha = 0.6f),
            fontSize = 11.sp,
        )
    }
}

// Chart tool row: a row-count toggle on the left and zoom out / reset / zoom in buttons on the right.
@Composable
private fun ChartTools(
    threeRows: Boolean,
    fitWidth: Boolean,
    onToggleRows: () -> Unit,
    onFit: () -> Unit,
    onZoomOut: () -> Unit,
    onZoomIn: () -> Unit,
) {
    val theme = LocalYarnTheme.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label shows the current one- or three-row mode; the caller saves the flipped flag in
        // the project.
        TextButton(onToggleRows) {
            Text(stringResource(if (threeRows) R.string.view_three else R.string.view_one), color = theme.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.background(theme.companion.copy(alpha = 0.16f), RoundedCornerShape(12.dp)),
            verticalAlignment = Alignment.Top,
        ) {
            IconButton(onZoomOut, Modifier.size(44.dp)) {
                Icon(
                    Icons.Outlined.ZoomOut,
                    contentDescription = stringResource(R.string.refine_zoom_out),
                    tint = theme.ink.copy(alpha = 0.66f),
                    modifier = Modifier.size(20.dp),
                )
            }
            // Highlighted while the chart is fitted to the width.
            IconButton(onFit, Modifier.size(44.dp)) {
                Icon(
                    Icons.Outlined.RestartAlt,
                    contentDescription = stringResource(R.string.zoom_reset),
                    tint = if (fitWidth) theme.accent else theme.ink.copy(alpha = 0.66f),
                    modifier = Modifier.size(20.dp),
                )
            }
            IconButton(onZoomIn, Modifier.size(44.dp)) {
                Icon(
                    Icons.Outlined.ZoomIn,
                    contentDescription = stringResource(R.string.refine_zoom_in),
                    tint = theme.ink.copy(alpha = 0.66f),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

// Small clickable text label with a tinted background when active.
@Composable
private fun ToolButton(label: String, onClick: () -> Unit, active: Boolean = false) {
    val theme = LocalYarnTheme.current
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) theme.accent.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        color = theme.accent,
        fontSize = 12.sp,
    )
}

// Chart window: lays out the row-direction ribbon, the chart canvases and the column ruler,
// and forwards pinch zoom to onPinch.
@Composable
private fun ChartWindow(
    project: KnittingProject,
    animatedRow: Float,
    cellSize: Float,
    labelWidth: Float,
    displayColumns: Int,
    selectedColumns: List<Int>,
    reduceMotion: Boolean,
    onPinch: (Float) -> Unit,
) {
    val density = LocalDensity.current
    // Three-row mode also shows the rows either side of the working one, so the window is three
    // cells tall and the working row sits in slot 1.
    val spanHeight = if (project.threeRows) 3 else 1
    val groupOffset = if (project.threeRows) 1 else 0
    val current = project.currentRow
    val workingRow = current ?: project.totalRows
    // Two rows beyond each whole row either side of the animated position, e.g. animatedRow 7.4
    // gives 10 down to 5 (six rows) and a settled 7 gives 9 down to 5; the extra rows keep the
    // window filled while it slides.
    val visibleRows = ((kotlin.math.ceil(animatedRow).toInt() + 2) downTo (kotlin.math.floor(animatedRow).toInt() - 2)).toList()
    val displayRows = visibleRows.map { row ->
        if (row !in 1..project.totalRows) {
            // Rows outside the chart are drawn as empty cells, so the window can slide past the
            // first and last rows.
            List(displayColumns) { Cell(Stitch.NO_STITCH) }
        } else {
            val cells = project.chartRow(row)
            // Short rows are padded with empty cells up to displayColumns, so every drawn row has
            // the same width.
            cells + List((displayColumns - cells.size).coerceAtLeast(0)) { Cell(Stitch.NO_STITCH) }
        }
    }
    // Fractional offset of the list against the window: 10 − 7.4 = 2.6 in the example above;
    // three-row mode subtracts one more row, giving 1.6, so the working row lands in the middle
    // slot.
    val lowerOffset = visibleRows.first() - animatedRow
    val ribbonOffset = lowerOffset - groupOffset
    // The pointer loop is keyed on Unit and never restarts, so it reads the latest callback
    // through this state.
    val currentPinch = rememberUpdatedState(onPinch)
    // -1 for right-to-left rows and 1 for left-to-right; animating between them lets the ribbon
    // turn when the direction changes.
    val targetDirection = if (project.rightToLeft(workingRow)) -1f else 1f
    val animatedDirection by animateFloatAsState(targetDirection, tween(if (reduceMotion) 0 else 240, easing = FastOutSlowInEasing), label = "rowDirection")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(with(density) { (spanHeight * cellSize).toDp() } + 24.dp)
            .pointerInput(Unit) {
                // Each gesture waits for a first touch, even one already consumed, then handles
                // events until every pointer is up.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoom = event.calculateZoom()
                        // Only events with two or more pointers and a real scale change count; the
                        // factor goes to onPinch, e.g. fingers spreading by a quarter send 1.25.
                        // Single-finger events are left unconsumed.
                        if (event.changes.size > 1 && zoom != 1f) {
                            currentPinch.value(zoom)
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Fixed label column: the direction ribbon over the working row and the row numbers, kept
        // outside the horizontal scroll.
        Box {
            RowDirectionRibbon(
                direction = animatedDirection,
                modifier = Modifier
                    .width(with(density) { labelWidth.toDp() })
                    .height(with(density) { cellSize.toDp() })
                    .offset(y = with(density) { (groupOffset * cellSize).toDp() }),
            )
            // Draws only the labels; rows outside the chart get 0 as their label.
            ChartCanvas(
                rows = displayRows,
                labels = visibleRows.map { row -> if (row in 1..project.totalRows) row else 0 },
                activeIndex = null,
                cellSize = cellSize,
                rowOffset = ribbonOffset,
                windowRows = spanHeight,
                onlyLabels = true,
                explicitLabelWidth = labelWidth,
            )
        }
        // The cells scroll sideways under the fixed labels when the zoomed chart is wider than the
        // pane.
        Column(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Position of the working row in the window list, or -1 while it is outside the list.
            val selectedIndex = visibleRows.indexOf(workingRow)
            ChartCanvas(
                rows = displayRows,
                labels = visibleRows,
                activeIndex = null,
                cellSize = cellSize,
                modifier = Modifier.background(Color.White),
                selectedColumns = selectedColumns,
                selectedRowIndex = selectedIndex,
                rowOffset = ribbonOffset,
                fixedActiveSlot = groupOffset,
                windowRows = spanHeight,
                showLabels = false,
            )
            // The ruler counts the working row's cells and marks the count the row produces.
            ColumnRuler(project.chartRow(workingRow), displayColumns, cellSize, project.balance(workingRow).produced)
        }
    }
}

// Draws the remaining stitch count above each column: for the first and the
// produced count, and at a regular interval in between.
@Composable
private fun ColumnRuler(cells: List<Cell>, columns: Int, cellSize: Float, produced: Int) {
    val theme = LocalYarnTheme.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    Canvas(
        Modifier
            .height(24.dp)
            .width(with(density) { (columns * cellSize).toDp() })
    ) {
        for (column in 0 until columns) {
            val cell = cells.getOrNull(column) ?: continue
            if (cell.stitch == Stitch.NO_STITCH) continue
            // Real stitches from this column to the end of the row, so the last stitch reads 1 and
            // counts grow towards the start; a row of 24 real stitches labels its first stitch 24.
            val stitches = cells.drop(column).count { it.stitch != Stitch.NO_STITCH }
            // Label interval: a multiple of 5 keeping labels about 30px apart
            val labelInterval = max(5, ceil(30f / cellSize / 5f).toInt() * 5)
            // Labels go on stitch 1, on the produced count and on multiples of the interval. With
            // 4px cells, 30 / 4 / 5 = 1.5 rounds up to 2, giving every 10th; from 6px cells on,
            // the minimum of 5 applies.
            if (stitches == 1 || stitches == produced || stitches % labelInterval == 0) {
                val text = stitches.toString()
                // Text shrinks with small cells and never exceeds 10sp.
                val fontSize = minOf(10f, cellSize * 0.8f).sp
                val layout = textMeasurer.measure(
                    text,
                    TextStyle(theme.ink, fontSize = fontSize, fontFamily = FontFamily.Monospace)
                )
                // Centred horizontally on the column and vertically on y = 12px.
                drawText(
                    layout,
                    topLeft = Offset(
                        (column + 0.5f) * cellSize - layout.size.width / 2,
                        12f - layout.size.height / 2
                    )
                )
            }
        }
    }
}

// Bottom panel: a progress summary with a mini map, and two hold-to-repeat counters.
@Suppress("DEPRECATION")
@Composable
private fun BottomDock(
    project: KnittingProject,
    onOverview: () -> Unit,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onRepeatMinus: (Int) -> Unit,
    onRepeatPlus: (Int) -> Unit,
    active: Boolean,
    feedbackDelta: Int,
    readingPrefs: SharedPreferences
) {
    val yarnTheme = LocalYarnTheme.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(yarnTheme.paper)
            .padding(horizontal = 22.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(yarnTheme.pink.copy(alpha = 0.6f)))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Tapping the mini map opens the progress overview.
            Box(
                Modifier
                    .size(56.dp, 52.dp)
                    .clickable(onClick = onOverview)
            ) {
                ProgressMiniMap(project, Modifier.fillMaxSize(), readingPrefs)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.progress_summary, project.completedRows, project.totalRows),
                    color = yarnTheme.ink.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
                // Dividing by at least 1 keeps an empty chart at 0 progress instead of dividing by
                // zero.
                LinearProgressIndicator(
                    progress = remember(project) { { project.completedRows.toFloat() / max(1, project.totalRows) } },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = yarnTheme.accent,
                    trackColor = yarnTheme.companion.copy(alpha = 0.4f),
                    gapSize = 0.dp,
                    drawStopIndicator = {}
                )
            }
            // Minus works only with rows done and plus only while a row remains; the border pulses
            // on the counter matching the sign of the last change.
            HoldCounter(active && project.completedRows > 0, onMinus, onRepeatMinus, yarnTheme.companion.copy(alpha = 0.28f), true, feedbackDelta < 0) {
                Icon(Icons.Filled.Remove, stringResource(R.string.counter_minus), tint = yarnTheme.ink)
            }
            HoldCounter(active && project.currentRow != null, onPlus, onRepeatPlus, yarnTheme.pink, true, feedbackDelta > 0) {
                Icon(Icons.Filled.Add, stringResource(R.string.counter_plus), tint = yarnTheme.ink)
            }
        }
    }
}

/** 进度条：带"已完成"标签 + "n / total" 小字。 */
@Composable
private fun ProgressSummary(project: KnittingProject) {
    val theme = LocalYarnTheme.current
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.progress_completedShort),
            color = theme.mutedInk,
            fontSize = 11.sp,
        )
        // Completed rows are zero-padded to two digits, e.g. 7 of 120 reads "07 / 120"; Locale.US
        // keeps the digits ASCII.
        Text(
            "%02d / %d".format(Locale.US, project.completedRows, project.totalRows),
            color = theme.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Progress is given as a lambda remembered per project value, as this indicator overload
        // expects.
        val progress = remember(project) {
            { project.completedRows.toFloat() / maxOf(1, project.totalRows).toFloat() }
        }
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().height(5.dp),
            color = theme.accent,
            trackColor = theme.companion.copy(alpha = 0.4f),
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
    }
}

/**
 * 长按计数按钮(点击区≥48dp)。idle=仅点 +1;按住=持续累加。
 * semantics onClick=单次 +1(无障碍)。
 */
@Composable
private fun HoldCounter(
    enabled: Boolean,
    onTap: () -> Unit,
    onRepeat: (Int) -> Unit,
    fill: Color,
    compact: Boolean = false,
    pulse: Boolean = false,
    content: @Composable () -> Unit,
) {
    val theme = LocalYarnTheme.current
    val reduceMotion = rememberReduceMotion()
    // 仅 UI 按压高亮(轻缩放);此处不振。
    val pressed = remember { mutableStateOf(false) }
    // 始终最新的回调——长按(pointerInput, key=enabled)协程内不随重组陈旧。
    val currentTap by rememberUpdatedState(onTap)
    val currentRepeat by rememberUpdatedState(onRepeat)
    // The press scales to 1.1 only while enabled and without reduced motion; otherwise it stays at
    // 1.
    val scale by animateFloatAsState(
        targetValue = if (pressed.value && enabled && !reduceMotion) 1.1f else 1f,
        animationSpec = tween(durationMillis = if (reduceMotion) 0 else 120),
        label = "counterPress",
    )

    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .size(width = if (compact) 54.dp else 62.dp, height = if (compact) 50.dp else 54.dp)
            .scale(scale)
            .background(if (enabled) fill else fill.copy(alpha = 0.25f), shape)
            .then(if (pulse) Modifier.border(2.dp, theme.accent, shape) else Modifier)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // The accessibility click does one tap and reports false while disabled.
                onClick { if (enabled) { currentTap(); true } else false }
            }
            .pointerInput(enabled) {
                // Keyed on enabled, so the gesture loop restarts whenever the counter is enabled
                // or disabled; the callbacks reach it through the updated states.
                awaitEachGesture {
                    // idle=仅点 +1;按住=持续累加。
                    holdCounterGesture(enabled, pressed, mutableStateOf({ currentTap() }), mutableStateOf({ d: Int -> currentRepeat(d) }))
                }
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}

// Small functions that read and write the state values used by the workbench screen,
// its chart window and its hold counter.

private fun projectList(state: State<List<KnittingProject>>): List<KnittingProject> = state.value

private fun assignIntState(state: MutableIntState, value: Int) {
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

private fun assignIntList(state: MutableState<List<Int>>, value: List<Int>) {
    state.value = value
}

private fun assignIntState61(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun assignIntState68(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun assignJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun readBoolean79(state: State<Boolean>): Boolean = state.value

private fun readVoiceCommand81(state: State<(VoiceCommand) -> Unit>): (VoiceCommand) -> Unit = state.value

private fun readFloatHandler1(state: State<(Float) -> Unit>): (Float) -> Unit = state.value

private fun readFloat2(state: State<Float>): Float = state.value

private fun readIntHandler3(state: State<(Int) -> Unit>): (Int) -> Unit = state.value

private fun readAction4(state: State<() -> Unit>): () -> Unit = state.value

private fun readFloat5(state: State<Float>): Float = state.value

/**
 * The workbench inside the key-handling box: a top bar with the status and the menu, the chart
 * window or the long-row reader, the row's stitches, the group dock and the counter dock. From
 * 600dp wide, the counters move into a side rail next to the chart, and the voice control with
 * them.
 */
@Composable
private fun BoxWithConstraintsScope.FixedContent(
    project: KnittingProject,
    row: Int,
    theme: YarnTheme,
    readingOverride: MutableState<Boolean?>,
    fitState: MutableState<Boolean>,
    zoomState: MutableState<Float>,
    jumpDialog: MutableState<Boolean>,
    onShare: () -> Unit,
    store: ProjectStore,
    projectId: String,
    gate: FeedbackGate,
    scope: CoroutineScope,
    sound: CounterSound,
    feedback: HapticFeedback,
    preferences: SharedPreferences,
    onRevise: (String) -> Unit,
    notesDialog: MutableState<Boolean>,
    themeDialog: MutableState<Boolean>,
    completedRows: MutableIntState,
    completedRowsDialog: MutableState<Boolean>,
    congratsState: MutableState<Boolean>,
    selectedColumnsState: MutableState<List<Int>>,
    jobState: MutableState<Job?>,
    feedbackDeltaState: MutableIntState,
    noiseState: MutableState<Boolean>,
    vibrationState: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>,
    onBack: () -> Unit,
    groupSizeState: MutableIntState,
    anchorState: MutableState<Int?>,
    animatedRow: Animatable<Float, AnimationVector1D>,
    indexState: MutableIntState,
    active: Boolean,
    detailsDialog: MutableState<Boolean>,
    groupDialog: MutableState<Boolean>,
    voiceControl: @Composable () -> Unit,
    progressDialog: MutableState<Boolean>,
    readingPreferences: SharedPreferences,
    readerGrouping: MutableState<Boolean>,
) {
    val density = LocalDensity.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val reduceMotion = rememberReduceMotion()
    // Resuming and pausing the screen open and close the project's timing session.
    DisposableEffect(projectId, lifecycle) { trackTiming(lifecycle, store, projectId) }
    val menuExpanded = remember { mutableStateOf(false) }
    val tutorial = remember { mutableStateOf(false) }
    // From 600dp wide the side-rail layout is used.
    val wide = maxWidth >= 600.dp
    // The chart pane loses the 300dp rail on wide screens and 16dp padding on either side.
    val paneWidth = (if (wide) maxWidth - 300.dp else maxWidth) - 32.dp
    // Label width in dp measured for the total row count; the same width is converted to px for
    // the chart labels.
    val labelDp = rowLabelWidth(listOf(project.totalRows), 12f)
    val labelWidth = with(density) { labelDp.dp.toPx() }
    // Cell sizes are worked out in dp and drawn in px. The fitted size fits the widest row into
    // the pane; a zoom scales it, kept within 2..80dp.
    val fittedCell = ChartLayout.cellSize((paneWidth.value - labelDp).toDouble(), project.columns, project.cellSize, true).toFloat()
    // Example: a fitted 6dp cell at zoom 1.25 draws at 7.5dp; at zoom 20 it would be 120dp and is
    // held at 80dp.
    val cellSize = with(density) { (if (fitToScreen(fitState)) fittedCell else (fittedCell * zoom(zoomState)).coerceIn(2f, 80f)).dp.toPx() }
    // Without a saved choice, rows whose fitted cells are under 8dp open in reading mode.
    val reading = choice(readingOverride) ?: (fittedCell < 8f)
    // Rebuilt on each composition from the same inputs moveGroup uses, so the dock's group count
    // and the outlined columns agree with its clamping.
    val groups = ReadingGroups(project.columns, groupSize(groupSizeState), project.rightToLeft(row), project.runs(row).flatMap { it.columns }, anchor(anchorState))
    // No columns are outlined while grouping is off.
    val groupColumns = if (groupSize(groupSizeState) > 0) groups.selected(index(indexState)) else emptyList()
    // Shared by the reader and the group dock, with the screen's active flag.
    val onMove: (Int) -> Unit = { step ->
        moveGroup(active, project, row, sound, feedback, groupSizeState, indexState, anchorState, noiseState, vibrationState, step)
    }
    // Taps step one row. A held counter repeats as a jump, so the gate can thin out its sounds.
    val onStep: (Int, Boolean) -> Unit = { amount, jump ->
        changeRow(active, store, projectId, gate, scope, sound, feedback, congratsState, selectedColumnsState, jobState, feedbackDeltaState, noiseState, vibrationState, amount, jump)
    }
    // Seeds the pending count with the saved one each time the jump dialog opens.
    val openJump = {
        completedRows.intValue = project.completedRows
        jumpDialog.value = true
    }

    val topBar: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.work_back), tint = theme.ink) }
            // Tapping the status opens the jump dialog.
            Column(Modifier.weight(1f).clickable(onClick = openJump).padding(vertical = 4.dp)) {
                Text(project.name, color = theme.ink.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                StatusBlock(project, row)
            }
            // On narrow screens voice control sits in the top bar; on wide ones the rail shows it
            // instead.
            if (!wide) voiceControl()
            IconButton({ notesDialog.value = true }, Modifier.testTag("work.notes")) { Icon(Icons.Outlined.Description, stringResource(R.string.notes_title), tint = theme.ink) }
            Box {
                IconButton({ menuExpanded.value = true }, Modifier.testTag("work.menu")) { Icon(Icons.Filled.MoreVert, stringResource(R.string.library_actions, project.name), tint = theme.ink) }
                DropdownMenu(menuExpanded.value, { menuExpanded.value = false }, containerColor = theme.paper) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.theme_title)) },
                        onClick = {
                            menuExpanded.value = false
                            themeDialog.value = true
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.share_chart)) },
                        onClick = {
                            menuExpanded.value = false
                            onShare()
                        },
                    )
                    // The rest of the menu; the tutorial callback opens the tutorial dialog below,
                    // and onRevise receives the id of a new draft.
                    workbenchMenuItems(
                        project, menuExpanded, noiseState, vibrationState, keepAwake, completedRowsDialog, detailsDialog,
                        groupDialog, completedRows, congratsState, selectedColumnsState, jobState, feedbackDeltaState, gate, sound,
                        preferences, projectId, store, scope, feedback, { tutorial.value = true }, onRevise,
                    )
                }
            }
        }
    }
    val toolRow: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            ToolButton(stringResource(R.string.shaping_jump), openJump)
            // The choice is saved per project, so it outlives the screen.
            ToolButton(stringResource(if (reading) R.string.long_disable else R.string.long_enable), {
                readingOverride.value = !reading
                preferences.edit().putBoolean("reading.mode.$projectId", !reading).apply()
            }, reading)
            // Details only in chart mode; the reader has its own info action.
            if (!reading) ToolButton(stringResource(R.string.work_details), { detailsDialog.value = true })
        }
    }
    val chartPane: @Composable () -> Unit = {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Toggling one or three rows saves a copy of the stored project with the flag flipped;
            // the chart reads threeRows from the project.
            ChartTools(
                project.threeRows,
                fitToScreen(fitState),
                onToggleRows = { store.project(projectId)?.deepCopy()?.let { it.threeRows = !it.threeRows; store.save(it) } },
                onFit = { setFitToScreen(fitState, true) },
                onZoomOut = { zoomBy(fitState, zoomState, 0.8f) },
                onZoomIn = { zoomBy(fitState, zoomState, 1.25f) },
            )
            // A chosen run is outlined on the working row; without one, the current group is.
            ChartWindow(project, animatedRow.value, cellSize, labelWidth, project.columns, selectedColumns(selectedColumnsState).ifEmpty { groupColumns }, reduceMotion) { zoomBy(fitState, zoomState, it) }
        }
    }
    val instructions: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).testTag("work.instructions")) {
            // A first row marked as cast-on shows the stitches to cast on (0 if unknown) instead
            // of run chips; tapping a chip selects its columns for the chart outline.
            if (row == 1 && project.firstRowIsCastOn == true) Text(stringResource(R.string.shaping_castOn, project.castOnStitches ?: 0), color = theme.ink)
            else RunChips(project.runs(row), selectedColumns(selectedColumnsState), { selectedColumnsState.value = it }, prominent = true, groupColumns = groupColumns)
        }
    }
    val reader: @Composable (Modifier) -> Unit = { modifier ->
        // Like the screen, the reader keeps its marks apart for the UI test store, whose root
        // name ends in UITest.
        LongRowReader(
            project, animatedRow.value, store.root.name.endsWith("UITest"), groupSize(groupSizeState), index(indexState),
            onGroupSize = { applyReadingGroup(project, it, indexState, groupSizeState, row, preferences, projectId, anchorState) },
            onGroup = onMove,
            onInfo = { detailsDialog.value = true },
            modifier = modifier.padding(horizontal = 16.dp),
            onGroupingChanged = { readerGrouping.value = it },
            groupingOrigin = anchor(anchorState),
        )
    }
    // The flag tells the dock whether it sits in the side rail.
    val dock: @Composable (Boolean) -> Unit = { rail ->
        GroupNavigationDock(index(indexState), groups.ranges.size, active, onMove, Modifier.padding(horizontal = 16.dp), rail)
    }
    // Taps step one row; held counters report amounts sent as jumps, negated for minus.
    val counters: @Composable () -> Unit = {
        BottomDock(
            project,
            onOverview = { progressDialog.value = true },
            onMinus = { onStep(-1, false) },
            onPlus = { onStep(1, false) },
            onRepeatMinus = { onStep(-it, true) },
            onRepeatPlus = { onStep(it, true) },
            active,
            feedbackDelta(feedbackDeltaState),
            readingPreferences,
        )
    }

    // Wide layout: content on the left, and a 300dp rail with voice control, group dock and
    // counters stacked at the bottom. Narrow layout stacks everything, with dock and counters
    // below the content.
    if (wide) {
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                topBar()
                toolRow()
                // Reading mode replaces both the chart and the instruction chips with the reader.
                if (reading) reader(Modifier.weight(1f)) else {
                    chartPane()
                    instructions(Modifier.weight(1f))
                }
            }
            Column(Modifier.width(300.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom), horizontalAlignment = Alignment.CenterHorizontally) {
                voiceControl()
                dock(true)
                counters()
            }
        }
    } else {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            topBar()
            toolRow()
            if (reading) reader(Modifier.weight(1f)) else {
                chartPane()
                instructions(Modifier.weight(1f))
            }
            dock(false)
            counters()
        }
    }

    // The jump sets the completed rows directly. The dialog blocks the screen, so its own OK
    // counts as the permission to change the row.
    if (jumpDialog.value) {
        // OK turns the difference between the pending and the saved count into a jump, e.g. 12
        // pending with 9 saved gives 3, so setProgress sets 12.
        AlertDialog(
            onDismissRequest = { jumpDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    jumpDialog.value = false
                    changeRow(true, store, projectId, gate, scope, sound, feedback, congratsState, selectedColumnsState, jobState, feedbackDeltaState, noiseState, vibrationState, completedRows.intValue - project.completedRows, true)
                }) { Text(stringResource(R.string.ok_button)) }
            },
            dismissButton = { TextButton(onClick = { jumpDialog.value = false }) { Text(stringResource(R.string.cancel_button)) } },
            title = { Text(stringResource(R.string.shaping_jump)) },
            text = { CounterSection(project, completedRows) },
            containerColor = theme.paper,
        )
    }
    // Opened from the menu. The pending values start from the current grouping each time.
    if (groupDialog.value) {
        // whole starts on when grouping is off; size starts from the current size, or 10 when
        // grouping is off.
        val whole = remember { mutableStateOf(groupSize(groupSizeState) <= 0) }
        val size = remember { mutableIntStateOf(if (groupSize(groupSizeState) > 0) groupSize(groupSizeState) else 10) }
        // Apply passes 0 for whole rows, which turns grouping off and clears the anchor.
        AlertDialog(
            onDismissRequest = { groupDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    applyReadingGroup(project, if (whole.value) 0 else size.intValue, indexState, groupSizeState, row, preferences, projectId, anchorState)
                    groupDialog.value = false
                }) { Text(stringResource(R.string.action_apply)) }
            },
            dismissButton = { TextButton(onClick = { groupDialog.value = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.reader_group_size)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.reader_whole), Modifier.weight(1f))
                        Switch(checked = whole.value, onCheckedChange = { whole.value = it })
                    }
                    // The size ranges from 1 to the column count, and at least 1 for an empty
                    // chart.
                    if (!whole.value) StepperRow(stringResource(R.string.reader_groups), size.intValue, 1..project.columns.coerceAtLeast(1)) { size.intValue = it }
                    Text(stringResource(R.string.reading_groups_hint), fontSize = 12.sp)
                }
            },
            containerColor = theme.paper,
        )
    }
    // Lists the hold, map, grouping and voice hints; its flag lives only in this composition.
    if (tutorial.value) {
        AlertDialog(
            onDismissRequest = { tutorial.value = false },
            confirmButton = { TextButton(onClick = { tutorial.value = false }) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.menu_tutorial)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(stringResource(R.string.counter_hold))
                    Text(stringResource(R.string.progress_mapHint))
                    Text(stringResource(R.string.reading_groups_hint))
                    Text(stringResource(R.string.voice_guide))
                }
            },
            containerColor = theme.paper,
        )
    }
}

/**
 * Progress over the whole chart: every row from the top of the chart down, with the current row
 * outlined, in a palette kept in the preferences. It opens on the current row; a pinch zooms, and
 * zooming out to the smallest size shows the whole chart. The timing summary and its log sit below.
 */
@Composable
fun ProgressOverviewDialog(project: KnittingProject, preferences: SharedPreferences, onDismiss: () -> Unit) {
    val theme = LocalYarnTheme.current
    val density = LocalDensity.current
    // Palette id saved under progress.palette; -1 or an unknown id falls back to the first
    // palette.
    val paletteId = remember { mutableIntStateOf(preferences.getInt("progress.palette", -1)) }
    val colors = ProgressPalette.all.firstOrNull { it.id == paletteId.intValue } ?: ProgressPalette.all.first()
    val showsWhole = remember { mutableStateOf(false) }
    // Pinch-set cell size in dp; null uses the fitted or whole-chart size chosen by the buttons.
    val zoom = remember { mutableStateOf<Double?>(null) }
    val journal = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val current = project.currentRow ?: project.totalRows
    // Row numbers from the last row down to 1, so the top of the list is the top of the chart.
    val numbers = remember(project.totalRows) { (project.totalRows downTo 1).toList() }
    val summary = project.timingSummary
    // Platform default width is off, so the overview fills the screen.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().pointerInput(Unit) { progressOverviewDialogTapHandler() }, color = theme.paper) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                ScreenHeader(stringResource(R.string.progress_overview), onDismiss)
                Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    ProgressSummary(project)
                    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.preview_palette), color = theme.mutedInk, fontSize = 12.sp)
                        ProgressPalette.all.forEach { palette ->
                            ToolButton(stringResource(palette.nameRes), {
                                paletteId.intValue = palette.id
                                preferences.edit().putInt("progress.palette", palette.id).apply()
                            }, palette.id == paletteId.intValue)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Current shows the working row at the width-fitted size; fit all switches
                        // to the size that shows every row.
                        ToolButton(stringResource(R.string.preview_current), { showsWhole.value = false }, !showsWhole.value)
                        ToolButton(stringResource(R.string.preview_fitAll), { showsWhole.value = true }, showsWhole.value)
                    }
                }
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().clipToBounds().testTag("progress.pattern")) {
                    // Sizes in dp: base fits the width, minimum also fits every row into the height.
                    val base = ChartLayout.cellSize(maxWidth.value.toDouble(), project.columns, project.cellSize, true)
                    // minimum is never larger than base, so zooming out can stop at the whole
                    // chart.
                    val minimum = min(base, ChartLayout.fittedSize(maxWidth.value.toDouble(), maxHeight.value.toDouble(), project.columns, project.totalRows))
                    // A pinch-set zoom wins over both presets; e.g. with base 8dp, minimum 2dp and
                    // no pinch, current mode draws 8dp cells, converted to px.
                    val cell = with(density) { (zoom.value ?: if (showsWhole.value) minimum else base).toFloat().dp.toPx() }
                    val heightPx = with(density) { maxHeight.toPx() }
                    // Rescrolls when the mode changes; it also receives the zoom state.
                    LaunchedEffect(showsWhole.value, numbers) { progressPatternScroll(numbers, showsWhole.value, project, current, listState, heightPx, cell, zoom) }
                    LazyColumn(
                        Modifier.fillMaxSize().pointerInput(showsWhole.value, minimum, base) {
                            progressPatternZoomGestures(showsWhole.value, minimum, base, { showsWhole.value = it }, zoom)
                        },
                        listState,
                    ) {
                        // Items are keyed by row number.
                        items(numbers.size, ProgressPatternItemKeyAdapter(numbers) { it }, ProgressPatternItemContentTypeAdapter(numbers, ::progressPatternItemContentTypeDefault)) { index ->
                            ProgressPatternItemContent(numbers, density, cell, project, colors, current, theme, this, index)
                        }
                    }
                }
                Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.timing_recorded, formatDuration(summary.recorded)), color = theme.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        ToolButton(stringResource(R.string.timing_log), { journal.value = true })
                    }
                    // Estimates need five timed rows; until then the note stands in for them.
                    Text(summary.remaining?.let { stringResource(R.string.timing_remaining, formatDuration(it)) } ?: stringResource(R.string.timing_noData), color = theme.ink, fontSize = 13.sp)
                    // The total estimate appears only when the summary has one.
                    summary.estimatedTotal?.let { Text(stringResource(R.string.timing_total, formatDuration(it)), color = theme.ink, fontSize = 13.sp) }
                    Text(stringResource(R.string.timing_rules), color = theme.ink.copy(alpha = 0.6f), fontSize = 11.sp)
                }
            }
        }
        // The log opens on top of the overview inside the same dialog.
        if (journal.value) TimingJournalDialog(project) { journal.value = false }
    }
}

/** The project's timing events, newest first, with their kind, rows, quality and measured time. */
@Composable
private fun TimingJournalDialog(project: KnittingProject, onDismiss: () -> Unit) {
    val theme = LocalYarnTheme.current
    // asReversed gives a reversed view of the stored events, newest first; a project without
    // timing shows the empty text.
    val events = project.timing?.events.orEmpty().asReversed()
    // Minute precision in the device's zone; remembered so the formatter is built once.
    val format = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US).withZone(ZoneId.systemDefault()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.done)) } },
        title = { Text(stringResource(R.string.timing_log)) },
        text = {
            if (events.isEmpty()) Text(stringResource(R.string.timing_empty))
            else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(events.size) { index ->
                    val event = events[index]
                    // The when over the enum is exhaustive, so each kind and quality needs its own
                    // label to compile.
                    val kind = stringResource(when (event.kind) {
                        TimingKind.RESUME -> R.string.timing_kind_resume
                        TimingKind.PAUSE -> R.string.timing_kind_pause
                        TimingKind.ADVANCE -> R.string.timing_kind_advance
                        TimingKind.RETREAT -> R.string.timing_kind_retreat
                        TimingKind.CORRECTION -> R.string.timing_kind_correction
                        TimingKind.UNDO -> R.string.timing_kind_undo
                    })
                    val quality = stringResource(when (event.quality) {
                        TimingQuality.MEASURED -> R.string.timing_quality_measured
                        TimingQuality.BASELINE -> R.string.timing_quality_baseline
                        TimingQuality.TOO_FAST -> R.string.timing_quality_tooFast
                        TimingQuality.LONG_PAUSE -> R.string.timing_quality_longPause
                        TimingQuality.CLOCK_CHANGED -> R.string.timing_quality_clockChanged
                        TimingQuality.ADJUSTMENT -> R.string.timing_quality_adjustment
                    })
                    // Timestamps are stored in UTC and shown in the device's time zone.
                    val time = runCatching { format.format(Instant.parse(event.timestamp)) }.getOrDefault(event.timestamp)
                    Column {
                        // First line: the event's kind with its from and to values.
                        Text("$kind · ${event.from} → ${event.to}", color = theme.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        // Second line joins time, quality and duration; events without seconds
                        // leave the duration out, and a timestamp Instant.parse cannot read is
                        // shown as stored.
                        Text(listOfNotNull(time, quality, event.seconds?.let(::formatDuration)).joinToString(" · "), color = theme.ink.copy(alpha = 0.6f), fontSize = 11.sp)
                    }
                }
            }
        },
        containerColor = theme.paper,
    )
}
