package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.LibraryFilter
import com.belrarel.maozhizhi.domain.LibrarySettings
import com.belrarel.maozhizhi.domain.LibrarySort
import java.io.File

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

// Writes the settings to a temporary file first and then renames it over the settings file.
internal fun saveSettings(
    file: File,
    state: MutableState<LibrarySettings>,
    failed: MutableState<Boolean>,
    value: LibrarySettings,
) {
    try {
        // The temporary file sits in the same directory as the settings file, so the rename never
        // has to cross filesystems.
        val temp = File(file.parentFile, "library.tmp")
        temp.writeText(value.encoded())
        // check throws when the rename fails. The in-memory settings change only after the file is
        // replaced, so memory and disk stay in step on failure.
        check(temp.renameTo(file))
        setSettings(state, value)
        writeFilterOpen(failed, false)
    } catch (e: Exception) {
        // Any failure while writing or renaming sets the failed flag and leaves the previous
        // settings in state.
        writeFilterOpen(failed, true)
    }
}

private fun toggleSelection(state: MutableState<Set<String>>, id: String) = setSelection(
    state,
    if (readSelection(state).contains(id)) readSelection(state) - id else readSelection(state) + id,
)

private fun saveSort(
    sort: LibrarySort,
    state: MutableState<LibrarySettings>,
    file: File,
    failed: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
) {
    // The sheet closes whether or not the save succeeded. A failure shows only through the failed
    // flag.
    saveSettings(file, state, failed, readSettings(state).copy(sort = sort))
    writeSheetOpen(sheetOpen, false)
}

@Composable
private fun SortCheckmark(sort: LibrarySort, state: MutableState<LibrarySettings>) {
    if (readSettings(state).sort == sort) Icon(Icons.Filled.Check, contentDescription = null)
}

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

private fun saveFilter(
    filter: LibraryFilter,
    state: MutableState<LibraryFilter>,
    selection: MutableState<Set<String>>,
    menuOpen: MutableState<Boolean>,
) {
    // Clearing the selection keeps projects hidden by the new filter from staying selected.
    setFilter(state, filter)
    setSelection(selection, emptySet())
    writeMenuOpen(menuOpen, false)
}

@Composable
private fun FilterCheckmark(filter: LibraryFilter, state: MutableState<LibraryFilter>) {
    if (readFilter(state) == filter) Icon(Icons.Filled.Check, contentDescription = null)
}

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
 * Only the counts are compared. With 3 visible and 2 selected, all 3 visible ids become selected.
 * With 3 of 3 selected, the selection empties.
 */
private fun selectAllOrNone(
    visible: List<KnittingProject>,
    state: MutableState<Set<String>>,
) = setSelection(
    state,
    if (readSelection(state).size == visible.size) emptySet() else visible.map { it.id }.toSet(),
)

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

@Composable
private fun DeleteIcon(theme: YarnTheme, state: MutableState<Set<String>>) {
    Icon(
        Icons.Filled.Delete,
        contentDescription = stringResource(R.string.delete),
        tint = if (readSelection(state).isEmpty()) theme.ink.copy(alpha = 0.3f) else theme.accent,
    )
}
