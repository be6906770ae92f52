/*
 * Draws the project library screen: a bar with sort, filter and layout controls, a search field,
 * an optional multi-select bar, the projects as a grid of cards or a list of rows, and the rename
 * and delete dialogs. ProjectLibrary owns every piece of UI state as remembered MutableState
 * values. It hands those state objects down to ProjectLibraryItem, LibraryItemContent and the menu
 * helpers, which read and write them directly instead of going through callbacks. The visible list
 * is rebuilt on each recomposition from the LibrarySettings loaded from library.json under the
 * store root, plus the search query and the filter. Settings changes are written back to that
 * file, either by edit or by saveSettings, and a failed write sets a shared flag that shows a
 * message under the list; project data itself changes through ProjectStore save and delete calls.
 */
package com.belrarel.maozhizhi.ui

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Filter
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.LibraryFilter
import com.belrarel.maozhizhi.domain.LibrarySettings
import com.belrarel.maozhizhi.domain.LibrarySort
import com.belrarel.maozhizhi.domain.freshCopy
import java.io.File
import kotlin.math.max

/**
 * The project list comes from the caller and this composable only derives views of it. Deleting,
 * duplicating or renaming goes through the store, and the caller is expected to pass in the new
 * list, which then prunes the selection through the LaunchedEffect below.
 */
@Composable
fun ProjectLibrary(store: ProjectStore,
                   projects: List<KnittingProject>,
                   onOpen: (String) -> Unit,
                   onShare: (String) -> Unit,
) {
    val theme = LocalYarnTheme.current; val context = LocalContext.current; val focus = LocalFocusManager.current
    // Keyed on store.root, so a different root gets its own settings file and the settings below
    // are loaded again.
    val settingsFile = remember(store.root) { File(store.root, "library.json") }
    // runCatching covers a missing or unreadable file as well as a decode failure; either case
    // falls back to a default LibrarySettings(). The file is read only when store.root changes,
    // not on every recomposition.
    val settings = remember(store.root) { mutableStateOf(runCatching { LibrarySettings.decode(settingsFile.readText()) }.getOrDefault(LibrarySettings())) }
    // Filter and query live only in memory and start over when the screen leaves composition; only
    // settings (sort, grid, pinned, archived) reach the settings file.
    val filter = remember { mutableStateOf(LibraryFilter.ALL) }; val query = remember { mutableStateOf("") }
    val deleteModeOn = remember { mutableStateOf(false) }
    // The ids checked in selection mode; they may include projects that the current query or
    // filter hides.
    val selected = remember { mutableStateOf(setOf<String>()) }
    // A separate snapshot taken when the delete button is pressed; while it is non-empty the
    // confirm dialog shows, and the dialog deletes exactly this set.
    val deleteSelection = remember { mutableStateOf(setOf<String>()) }
    // A non-null id opens the rename dialog; renameName is the editable draft shown in it.
    val renameId = remember { mutableStateOf<String?>(null) }
    val renameName = remember { mutableStateOf("") }
    // Holds the id of the one project whose overflow menu is open, so opening another menu closes
    // the previous one.
    val menuFor = remember { mutableStateOf<String?>(null) }
    val sortOpen = remember { mutableStateOf(false) }; val filterOpen = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // A plain map, not state: writes from onGloballyPositioned do not trigger recomposition. Every
    // item records its bounds here and the map is handed to ProjectDragHandler.
    val rowBounds = remember { mutableMapOf<String, Rect>() }
    // Shared by all items so that only one row's drag is tracked at a time.
    val draggingId = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition, so any change to settings, query or filter immediately
    // changes what is drawn and what select-all acts on.
    val shown = settings.value.arranged(projects, query.value, filter.value)
    // Applies new library settings and persists them; a failed write is shown below the list.
    fun edit(next: LibrarySettings) {
        settings.value = next
        // The state is set before the write, so after a failed write the screen keeps the new
        // settings while the file still holds the old ones. saveSettings does the reverse and
        // changes state only after a successful rename.
        failed.value = runCatching { settingsFile.writeText(next.encoded()) }.isFailure
    }
    // Keyed on the id list, so it reruns whenever projects are added, removed or reordered. It
    // drops selected ids that no longer exist: selected {a, b} after b is deleted becomes {a}.
    LaunchedEffect(projects.map { it.id }) {
        selected.value = selected.value.intersect(projects.map { it.id }.toSet())
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                // Clearing focus first takes focus off the search field before the menu opens.
                TextButton({ focus.clearFocus(); sortOpen.value = true }) {
                    Icon(Icons.AutoMirrored.Filled.Sort, null, Modifier.size(18.dp), tint = theme.accent)
                    Spacer(Modifier.width(6.dp)); Text(sortLabel(settings.value.sort), color = theme.accent)
                }
                DropdownMenu(sortOpen.value, { sortOpen.value = false }) {
                    // Picking a sort saves it at once through edit and closes the menu; the
                    // checkmark marks the current sort.
                    LibrarySort.entries.forEach { sort -> DropdownMenuItem({ Text(sortLabel(sort)) }, {
                        edit(settings.value.copy(sort = sort)); sortOpen.value = false
                    }, trailingIcon = { if (settings.value.sort == sort) Icon(Icons.Filled.Check, null) }) }
                }
            }
            Spacer(Modifier.weight(1f))
            Box {
                TextButton({ focus.clearFocus(); filterOpen.value = true }) {
                    Icon(Icons.Filled.Filter, null, Modifier.size(18.dp), tint = theme.accent)
                    Spacer(Modifier.width(6.dp)); Text(filterLabel(filter.value), color = theme.accent)
                }
                DropdownMenu(filterOpen.value, { filterOpen.value = false }) {
                    LibraryFilter.entries.forEach { next -> DropdownMenuItem({ Text(filterLabel(next)) }, {
                        // Changing the filter empties the selection, so no project the new filter
                        // hides stays selected.
                        filter.value = next; selected.value = emptySet(); filterOpen.value = false
                    }, trailingIcon = { if (filter.value == next) Icon(Icons.Filled.Check, null) }) }
                }
            }
            // Flips the grid flag and persists it through edit; the layout branch further down
            // switches on the next recomposition.
            IconButton({ edit(settings.value.copy(grid = !settings.value.grid)) }, Modifier.testTag("library.layout")) {
                // The icon shows the layout a press switches to: the list icon while the grid is
                // on.
                Icon(if (settings.value.grid) Icons.Filled.ViewList else Icons.Filled.GridView, null, tint = theme.accent)
            }
        }
    // Typing empties the selection as well, for the same reason as a filter change.
    OutlinedTextField(query.value, { query.value = it; selected.value = emptySet() }, Modifier.fillMaxWidth().testTag("library.search"),
        placeholder = { Text(stringResource(R.string.library_search)) },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        trailingIcon = { if (query.value.isNotEmpty()) IconButton({ query.value = "" }) { Icon(Icons.Filled.Close, null) } },
        singleLine = true, shape = RoundedCornerShape(12.dp))
    // This bar appears only in selection mode; outside it, item taps open projects instead of
    // toggling them.
    if (deleteModeOn.value) Row(verticalAlignment = Alignment.CenterVertically) {
        // Ids of the projects visible right now; select-all acts only on these.
        val allShown = shown.map { it.id }.toSet()
        // Leaves selection mode, so a tap opens a project again.
        IconButton({ writeFlag(deleteModeOn, false); selected.value = emptySet() }) { Icon(Icons.Filled.Close, stringResource(R.string.label_cancel), tint = theme.accent) }
        // If every visible id is already selected, only the visible ones are removed; otherwise
        // they are added, and ids outside the view are kept either way. With shown {a, b} and
        // selected {a, c}, one press gives {a, b, c} and a second press gives {c}.
        TextButton({ selected.value = if (selected.value.containsAll(allShown)) selected.value - allShown else selected.value + allShown }) {
            Icon(if (selected.value.containsAll(allShown)) Icons.Filled.CheckBox else Icons.Filled.SelectAll, null, tint = theme.accent)
        }
        Spacer(Modifier.weight(1f))
        Text(stringResource(R.string.library_selected, selected.value.size), color = theme.ink, fontSize = 12.sp)
        // Copies the selection into deleteSelection, which opens the confirm dialog; nothing is
        // deleted here. The button is disabled while nothing is selected.
        IconButton({ deleteSelection.value = selected.value },
            enabled = selected.value.isNotEmpty()) { Icon(Icons.Filled.Delete, null, tint = theme.accent) }
    }
    // One item renderer for both layouts, so each entry's overflow menu is anchored to that
    // entry's own Column.
    val items: @Composable (KnittingProject) -> Unit = { project ->
        Column {
            // The item receives the state objects themselves and reads and writes them directly;
            // its menu callback only sets menuFor.
            ProjectLibraryItem(rowBounds, projects, settings, shown, settingsFile, onOpen, theme, draggingId, filter, failed, deleteModeOn, selected, context, query, store, { menuFor.value = it }, project)
            // Expanded only for the project whose id is in menuFor; dismissing the menu clears it.
            DropdownMenu(menuFor.value == project.id, { menuFor.value = null }) {
                DropdownMenuItem({ Text(stringResource(R.string.label_share_link)) }, {
                    menuFor.value = null; onShare(project.id)
                })
                DropdownMenuItem({ Text(stringResource(R.string.library_select_delete)) }, {
                    // Enters selection mode with only this project checked, ready for the delete
                    // button.
                    menuFor.value = null; deleteModeOn.value = true; selected.value = setOf(project.id)
                })
                // The remaining entries (rename, duplicate, pin, archive, continue, select many)
                // come from projectMenuItems, which closes the menu itself.
                projectMenuItems(project, store, context, settingsFile, settings, onOpen, renameName, renameId, menuFor, failed, selected, deleteModeOn)
            }
        }
    }
    when {
        // This covers both an empty library and a query or filter that matches nothing.
        shown.isEmpty() -> {
            Text(stringResource(R.string.library_empty), Modifier.padding(vertical = 24.dp),
                color = theme.ink.copy(alpha = .6f))
        }
        settings.value.grid -> BoxWithConstraints {
            // Each column needs 163dp including its 18dp gap, and the last column has no gap, so
            // 18dp is added back before dividing. At 360dp that is 378 / 163 = 2.3, so 2 columns;
            // below 145dp it still gives 1.
            val columns = maxOf(1, ((maxWidth + 18.dp) / 163.dp).toInt())
            Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                // Splits the visible projects into rows of `columns` cards; only the last row can
                // be short.
                shown.chunked(columns).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        row.forEach { project -> Box(Modifier.weight(1f)) { items(project) } }
                        // Pad the last row so cards keep the same width as in full rows.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        // Keyed by id, so a row keeps its drag gesture while the drag reorders the list.
        else -> Column { shown.forEach { project -> key(project.id) { items(project) } } }
    }
    // The flag stays set until a later save succeeds, since both edit and saveSettings reset it
    // then.
    if (failed.value) Text(stringResource(R.string.save_failed), color = theme.accent)
    }
    // The rename dialog sits outside the Column and opens whenever renameId is non-null; its save
    // button comes from saveNameButton.
    if (renameId.value != null) {
        AlertDialog(onDismissRequest = { renameId.value = null }, containerColor = theme.paper,
            title = { Text(stringResource(R.string.label_rename)) },
            text = {
                OutlinedTextField(renameName.value, { renameName.value = it },
                    label = { Text(stringResource(R.string.label_title)) }, singleLine = true)
            },
            dismissButton = { TextButton({ renameId.value = null }) { Text(stringResource(R.string.label_cancel)) } },
            confirmButton = { saveNameButton(store, renameName, renameId) })
    }
    // Open while deleteSelection is non-empty; dismissing or cancelling empties it without
    // touching the store.
    if (deleteSelection.value.isNotEmpty()) AlertDialog(onDismissRequest = { deleteSelection.value = emptySet() }, containerColor = theme.paper,
        title = { Text(stringResource(R.string.library_deleteTitle)) },
        text = { Text(stringResource(R.string.library_deleteMessage, deleteSelection.value.size)) },
        dismissButton = { TextButton({ deleteSelection.value = emptySet() }) { Text(stringResource(R.string.label_cancel)) } },
        confirmButton = { TextButton({
            // Captures the snapshot before the state is cleared below.
            val gone = deleteSelection.value
            // Deletes one project at a time through the store; the caller's list then shrinks and
            // the LaunchedEffect above prunes the selection too.
            gone.forEach { store.delete(it) }
            // Removes the deleted ids right away, but selection mode stays on with whatever else
            // was selected.
            selected.value = selected.value - gone
            deleteSelection.value = emptySet()
        }) { Text(stringResource(R.string.label_delete)) } })
}

// Small state readers and writers, the save and selection helpers, and the
// composable pieces of the library's sort, filter, view and selection controls.
private fun readSettings(state: MutableState<LibrarySettings>): LibrarySettings = state.value

private fun readFilter(state: MutableState<LibraryFilter>): LibraryFilter = state.value

private fun readQuery(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSelection(state: MutableState<Set<String>>): Set<String> = state.value

private fun readAllSelection(state: MutableState<Set<String>>): Set<String> = state.value

private fun readCategory(state: MutableState<String>): String = state.value

private fun readTitle(state: MutableState<String>): String = state.value

private fun readNote(state: MutableState<String>): String = state.value

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFilterOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeFilterOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readName(state: MutableState<String>): String = state.value

private fun setSettings(state: MutableState<LibrarySettings>, value: LibrarySettings) { state.value = value }

private fun setSelection(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

private fun setFilter(state: MutableState<LibraryFilter>, value: LibraryFilter) { state.value = value }

// Writes the settings to a temporary file first and then renames it over the settings file.
internal fun saveSettings(
    file: File,
    state: MutableState<LibrarySettings>,
    failed: MutableState<Boolean>,
    value: LibrarySettings,
) {
    // Any exception from the write or the rename leads to the same failure path in the catch
    // block.
    try {
        // The temporary file sits in the same directory as the settings file, so the rename stays
        // within one directory and replaces the file in a single step.
        val temp = File(file.parentFile, "library.tmp")
        temp.writeText(value.encoded())
        // check throws IllegalStateException when renameTo returns false, so a failed rename is
        // reported like a failed write.
        check(temp.renameTo(file))
        // State changes only after the file is replaced, so on failure the screen keeps the
        // previous settings.
        setSettings(state, value)
        writeFlag(failed, false)
    } catch (e: Exception) {
        // Only the flag is set; the value is dropped and the settings shown stay as before the
        // call.
        writeFlag(failed, true)
    }
}

/**
 * Removes the id if present and adds it otherwise: {a, b} toggled with b gives {a}, and toggled
 * with c gives {a, b, c}.
 */
private fun toggleSelection(state: MutableState<Set<String>>, id: String) = setSelection(
    state,
    if (readSelection(state).contains(id)) readSelection(state) - id else readSelection(state) + id,
)

/**
 * Saves the chosen sort through saveSettings and then closes the sheet, which closes even if the
 * save failed.
 */
private fun saveSort(
    sort: LibrarySort,
    state: MutableState<LibrarySettings>,
    file: File,
    failed: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
) {
    saveSettings(file, state, failed, readSettings(state).copy(sort = sort))
    writeSheetOpen(sheetOpen, false)
}

/**
 * Marks only the entry that matches the saved sort.
 */
@Composable
private fun SortCheckmark(sort: LibrarySort, state: MutableState<LibrarySettings>) {
    if (readSettings(state).sort == sort) Icon(Icons.Filled.Check, contentDescription = null)
}

/**
 * Shows the active filter's name followed by a filter icon, both in the accent color.
 */
@Composable
private fun RowScope.FilterButtonLabel(theme: YarnTheme, state: MutableState<LibraryFilter>) {
    Text(filterLabel(readFilter(state)), color = theme.accent)
    Icon(
        Icons.Filled.FilterList,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = theme.accent,
    )
}

/**
 * Does the same three steps as the filter menu in ProjectLibrary: set the filter, empty the
 * selection, close the menu.
 */
private fun saveFilter(
    filter: LibraryFilter,
    state: MutableState<LibraryFilter>,
    selection: MutableState<Set<String>>,
    menuOpen: MutableState<Boolean>,
) {
    setFilter(state, filter)
    setSelection(selection, emptySet())
    writeMenuOpen(menuOpen, false)
}

@Composable
private fun FilterCheckmark(filter: LibraryFilter, state: MutableState<LibraryFilter>) {
    if (readFilter(state) == filter) Icon(Icons.Filled.Check, contentDescription = null)
}

/**
 * Both icon and description name the layout a press switches to: list while the grid is on, grid
 * otherwise.
 */
@Composable
private fun ViewModeIcon(theme: YarnTheme, state: MutableState<LibrarySettings>) {
    Icon(
        if (readSettings(state).grid) Icons.AutoMirrored.Filled.List else Icons.Filled.GridView,
        contentDescription = stringResource(
            if (readSettings(state).grid) R.string.library_list else R.string.library_grid,
        ),
        tint = theme.accent,
    )
}

/**
 * Decides by count alone. With 3 visible projects and 3 selected the selection is emptied; with 2
 * selected it becomes all 3 visible ids, and any ids outside the view are dropped.
 */
private fun selectAllOrNone(
    visible: List<KnittingProject>,
    state: MutableState<Set<String>>,
) = setSelection(
    state,
    if (readSelection(state).size == visible.size) emptySet() else visible.map { it.id }.toSet(),
)

/**
 * Uses the same count rule as selectAllOrNone, except that with nothing visible it shows the
 * select-all label.
 */
@Composable
private fun RowScope.SelectAllLabel(
    visible: List<KnittingProject>,
    theme: YarnTheme,
    state: MutableState<Set<String>>,
) {
    Text(
        stringResource(
            if (readSelection(state).size == visible.size && visible.isNotEmpty()) {
                R.string.library_deselect
            } else {
                R.string.library_selectAll
            },
        ),
        color = theme.accent,
    )
}

/**
 * Dims the icon to 30% ink while nothing is selected, and uses the accent color otherwise.
 */
@Composable
private fun DeleteIcon(theme: YarnTheme, state: MutableState<Set<String>>) {
    Icon(
        Icons.Filled.Delete,
        contentDescription = stringResource(R.string.delete),
        tint = if (readSelection(state).isEmpty()) theme.ink.copy(alpha = 0.3f) else theme.accent,
    )
}

/**
 * One library entry, drawn as a grid card or as a list row, with its pinned marker,
 * drag-to-reorder gesture and trailing actions.
 */
@Composable
private fun ProjectLibraryItem(
    rowBounds: MutableMap<String, Rect>,
    library: List<KnittingProject>,
    displaySettings: MutableState<LibrarySettings>,
    displayed: List<KnittingProject>,
    settingsFile: File,
    onOpenProject: (String) -> Unit,
    theme: YarnTheme,
    draggingId: MutableState<String?>,
    filter: MutableState<LibraryFilter>,
    failed: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    context: Context,
    query: MutableState<String>,
    store: ProjectStore,
    onProjectMenu: (String) -> Unit,
    project: KnittingProject,
) {
    // Records the row's on-screen bounds so the drag gesture can find the drop target.
    val dragGesture = Modifier.onGloballyPositioned { rowBounds[project.id] = it.boundsInRoot() }.pointerInput(project.id, remember(rowBounds, project, library, displaySettings, displayed, settingsFile) { ProjectDragHandler(rowBounds, project, draggingId, library, displayed, displaySettings, filter, settingsFile, failed) })
    // In selection mode a tap toggles this project's checkbox; otherwise it opens the project. The
    // mode is read when the tap happens.
    val openProject: () -> Unit = {
        val selecting = readFlag(selectionMode)
        val projectId = project.id
        if (selecting) toggleSelection(selectedIds, projectId)
        else onOpenProject(projectId)
    }
    // Values are read at composition time and passed down, so the actions redraw when selection
    // mode, query, filter or selection changes.
    val trailingActions: @Composable () -> Unit = { LibraryItemContent(project, library, context, theme, settingsFile, readFlag(selectionMode), displaySettings, readQuery(query), readFilter(filter), failed, readSelection(selectedIds), { toggleSelection(selectedIds, it) }, onProjectMenu) }
    // Grid card: cover and details respond to taps and drags, while the pin marker and actions sit
    // in a separate row below.
    if (readSettings(displaySettings).grid) {
        Column {
            // The test tag "project.<id>" and the drag modifier are attached only to the tappable
            // part, not to the action row.
            Column(modifier = Modifier.fillMaxWidth().then(dragGesture).combinedClickable(onClick = openProject).testTag("project.${project.id}"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ProjectCover(store, project, Modifier.fillMaxWidth().height(144.dp))
                LibraryDetails(project, true)
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The pin marker shows for ids in the saved pinned set, whatever the current sort.
                if (project.id in readSettings(displaySettings).pinned) {
                    Icon(imageVector = Icons.Filled.PushPin, contentDescription = stringResource(R.string.library_pinned), tint = theme.accent, modifier = Modifier.size(16.dp))
                }
                Spacer(modifier = Modifier.weight(1f))
                trailingActions()
            }
        }
        // Returning here keeps the list layout below from also being drawn for grid items.
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
            // The trailing actions sit outside this clickable Row, so pressing a checkbox, arrow
            // or menu button does not also open or toggle the project.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .then(dragGesture)
                    .combinedClickable(onClick = openProject)
                    .padding(vertical = 14.dp)
                    .testTag("project.${project.id}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A small fixed-size cover for the list row; the grid card uses a full-width 144dp
                // cover instead.
                ProjectCover(store, project, Modifier.size(width = 44.dp, height = 62.dp))
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp)
                ) {
                    LibraryDetails(project, false)
                }
                if (project.id in readSettings(displaySettings).pinned) {
                    Icon(
                        imageVector = Icons.Filled.PushPin,
                        contentDescription = stringResource(R.string.library_pinned),
                        tint = theme.accent,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
            trailingActions()
        }
        // Emitted after the Row inside the caller's Column, so the divider sits under each list
        // row.
        HorizontalDivider(color = theme.ink.copy(alpha = 0.10f), thickness = 0.5.dp)
}

/**
 * Draws an item's trailing controls from plain values read by the caller, plus the prefs and
 * failed states that reordering writes to.
 */
@Composable
private fun LibraryItemContent(
    project: KnittingProject,
    projects: List<KnittingProject>,
    context: Context,
    theme: YarnTheme,
    prefsFile: File,
    isSelectionMode: Boolean,
    prefs: MutableState<LibrarySettings>,
    searchQuery: String,
    filter: LibraryFilter,
    failed: MutableState<Boolean>,
    selectedIds: Set<String>,
    onToggleSelection: (String) -> Unit,
    onSetMenuProjectId: (String) -> Unit,
) {
    // Selection mode shows a checkbox, plus reorder arrows when allowed. Otherwise each row gets
    // its own overflow button, which opens the project menu of ProjectLibrary.
    if (isSelectionMode) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reorder arrows only make sense for the unfiltered manual order.
            if (readSettings(prefs).sort == LibrarySort.MANUAL && searchQuery.isEmpty() && filter == LibraryFilter.ALL) { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Moves the project one step earlier in the manual order, using the whole library
                // list as the reference order.
                IconButton(
                    onClick = { moveUp(project, projects, prefs, prefsFile, failed) },
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        Icons.Filled.KeyboardArrowUp,
                        contentDescription = stringResource(R.string.library_moveUp),
                        tint = theme.accent,
                    )
                }
                IconButton(
                    onClick = { moveDown(project, projects, prefs, prefsFile, failed) },
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        Icons.Filled.KeyboardArrowDown,
                        contentDescription = stringResource(R.string.library_moveDown),
                        tint = theme.accent,
                    )
                }
            } }
            // The checkbox and a tap on the item toggle the same selection, through
            // onToggleSelection and toggleSelection.
            Checkbox(
                checked = project.id in selectedIds,
                onCheckedChange = { onToggleSelection(project.id) },
                modifier = Modifier.semantics { semanticsOf(context, project, this) },
                colors = CheckboxDefaults.colors(checkedColor = theme.accent),
            )
        }
    } else {
        Box(contentAlignment = Alignment.TopStart) {
            // Only reports the id; ProjectLibrary sets menuFor and opens the matching
            // DropdownMenu.
            IconButton(onClick = { onSetMenuProjectId(project.id) }) {
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = stringResource(R.string.library_actions, project.name),
                    tint = theme.accent,
                )
            }
        }
    }
}

/**
 * A blank project name is replaced with the fallback project name, so the checkbox always gets a
 * readable description.
 */
private fun semanticsOf(context: Context, project: KnittingProject, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = context.getString(
        R.string.library_item_select,
        project.name.ifBlank { context.getString(R.string.common_projectFallback) },
    )
}

/** 往上移一位；往下同理。 */
private fun moveUp(
    project: KnittingProject,
    order: List<KnittingProject>,
    settingsRef: MutableState<LibrarySettings>,
    file: File,
    saveFailed: MutableState<Boolean>,
) {
    // Passes the step -1 and the full project list to LibrarySettings.move, then persists through
    // saveSettings, so the on-screen order changes only once the file has been replaced.
    saveSettings(file, settingsRef, saveFailed, readSettings(settingsRef).move(project.id, -1, order))
}

private fun moveDown(
    project: KnittingProject,
    order: List<KnittingProject>,
    settingsRef: MutableState<LibrarySettings>,
    file: File,
    saveFailed: MutableState<Boolean>,
) {
    // Same as moveUp with the step +1.
    saveSettings(file, settingsRef, saveFailed, readSettings(settingsRef).move(project.id, 1, order))
}

/** 选择框的无障碍描述，带上项目名。 */
private fun SemanticsPropertyReceiver.selectDescription(context: Context, project: KnittingProject) {
    // Unlike semanticsOf, this uses the raw name with no fallback for a blank one.
    contentDescription = context.getString(R.string.library_select, project.name)
}

/**
 * 项目行的下拉菜单：改名、复制、置顶、归档、继续、多选。
 */
@Composable
private fun ColumnScope.projectMenuItems(
    project: KnittingProject,
    store: ProjectStore,
    context: Context,
    file: File,
    settingsRef: MutableState<LibrarySettings>,
    onOpen: (String) -> Unit,
    draftName: MutableState<String>,
    renameId: MutableState<String?>,
    menuFor: MutableState<String?>,
    saveFailed: MutableState<Boolean>,
    selectionRef: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
) {
    // This saves nothing yet. It fills the draft with the current name and sets renameId, which
    // saveNameButton reads.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_rename)) },
        onClick = {
            draftName.value = project.name
            renameId.value = project.id
            menuFor.value = null
        },
    )
    // Saves a fresh copy of the project under a formatted copy name; the original stays unchanged,
    // and the new project reaches the screen through the caller's list.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_duplicate)) },
        onClick = {
            store.save(project.freshCopy(context.getString(R.string.library_copyName, project.name)))
            menuFor.value = null
        },
    )
    // Toggles this id in the pinned set and persists through saveSettings; the label reads unpin
    // or pin from the saved settings.
    DropdownMenuItem(
        text = {
            Text(
                stringResource(
                    if (readSettings(settingsRef).pinned.contains(project.id)) R.string.library_unpin
                    else R.string.library_pin,
                ),
            )
        },
        onClick = {
            val settings = readSettings(settingsRef)
            val pinned =
                if (project.id in settings.pinned) settings.pinned - project.id else settings.pinned + project.id
            saveSettings(file, settingsRef, saveFailed, settings.copy(pinned = pinned))
            menuFor.value = null
        },
    )
    // Toggles this id in the archived set; the label switches between restore and archive, and the
    // archived filter reads the same set.
    DropdownMenuItem(
        text = {
            Text(
                stringResource(
                    if (project.id in readSettings(settingsRef).archived) R.string.library_restore
                    else R.string.library_archive,
                ),
            )
        },
        onClick = {
            val settings = readSettings(settingsRef)
            val archived =
                if (project.id in settings.archived) settings.archived - project.id else settings.archived + project.id
            saveSettings(file, settingsRef, saveFailed, settings.copy(archived = archived))
            menuFor.value = null
        },
    )
    // Closes the menu before leaving, so it is not left open when the screen comes back.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_continue)) },
        onClick = {
            menuFor.value = null
            onOpen(project.id)
        },
    )
    // Does the same as the select-for-delete entry in ProjectLibrary: selection mode on, with only
    // this project checked.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_select_many)) },
        onClick = {
            menuFor.value = null
            selectionMode.value = true
            selectionRef.value = setOf(project.id)
        },
    )
}

/** 改名对话框的保存按钮：去掉首尾空白后名字不能为空。 */
@Composable
private fun saveNameButton(
    store: ProjectStore,
    draftName: MutableState<String>,
    renameId: MutableState<String?>
) {
    // If renameId matches no stored project, nothing is saved, but the dialog still closes
    // because renameId is cleared either way.
    TextButton(
        onClick = {
            // 在副本上改名并刷新修改时间，再保存。
            renameId.value?.let(store::project)?.deepCopy()?.also {
                // Leading and trailing spaces are dropped, so "  Scarf " is saved as "Scarf"; a
                // draft of only spaces keeps the button disabled.
                it.name = draftName.value.trim()
                // The modification time is refreshed along with the name.
                it.updatedAt = KnittingProject.nowReferenceSeconds()
                // The copy is what gets saved; the project returned by store.project is not
                // modified.
                store.save(it)
            }
            renameId.value = null
        },
        enabled = draftName.value.trim().isNotEmpty(),
    ) { Text(stringResource(R.string.action_save)) }
}

/**
 * Shows the name, a progress or draft line, an optional on-device note and, for confirmed
 * projects, a progress bar.
 */
@Composable
private fun LibraryDetails(project: KnittingProject, grid: Boolean) {
    val theme = LocalYarnTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // In the grid the name takes exactly two lines, so cards in a row line up; list rows take
        // one to three lines.
        Text(
            project.name,
            color = theme.ink,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            maxLines = if (grid) 2 else 3,
            minLines = if (grid) 2 else 1
        )
        // Confirmed projects show their completed and total rows; others show the draft title.
        Text(
            if (project.isConfirmed) stringResource(R.string.progress_summary, project.completedRows, project.totalRows)
            else stringResource(R.string.draft_title),
            color = theme.mutedInk,
            fontSize = 12.sp
        )
        // Extra note for projects flagged to stay on the device.
        if (project.staysOnDevice) {
            Text(stringResource(R.string.shaping_localReview), color = theme.accent, fontSize = 11.sp)
        }
        if (project.isConfirmed) {
            // max(1, …) guards against a total of 0, which gives 0 / 1 = 0 instead of dividing by
            // zero; 30 of 120 rows gives 0.25.
            LinearProgressIndicator(
                progress = { project.completedRows.toFloat() / max(1, project.totalRows) },
                color = theme.accent,
                trackColor = theme.companion.copy(alpha = 0.4f),
                modifier = Modifier.fillMaxWidth().height(4.dp),
                gapSize = 0.dp,
                drawStopIndicator = {}
            )
        }
    }
}

/**
 * Maps each sort to its label; the when covers every LibrarySort entry, so it needs no else.
 */
@Composable
private fun sortLabel(value: LibrarySort): String = stringResource(
    when (value) {
        LibrarySort.RECENT -> R.string.library_sort_recent
        LibrarySort.NAME -> R.string.library_sort_name
        LibrarySort.PROGRESS -> R.string.library_sort_progress
        LibrarySort.MANUAL -> R.string.library_sort_manual
    }
)

/**
 * Maps each filter to its label for both the button and the menu.
 */
@Composable
private fun filterLabel(value: LibraryFilter): String = stringResource(
    when (value) {
        LibraryFilter.ALL -> R.string.library_filter_all
        LibraryFilter.KNITTING -> R.string.library_filter_knitting
        // The archived filter reuses the label of the archive menu action.
        LibraryFilter.ARCHIVED -> R.string.library_archive
        LibraryFilter.DRAFTS -> R.string.library_filter_drafts
        LibraryFilter.FINISHED -> R.string.library_filter_finished
    }
)
