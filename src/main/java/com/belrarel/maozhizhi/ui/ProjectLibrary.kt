package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Filter
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.LibraryFilter
import com.belrarel.maozhizhi.domain.LibrarySettings
import com.belrarel.maozhizhi.domain.LibrarySort
import java.io.File

@Composable
fun ProjectLibrary(store: ProjectStore,
                   projects: List<KnittingProject>,
                   onOpen: (String) -> Unit,
                   onShare: (String) -> Unit,
) {
    val theme = LocalYarnTheme.current; val context = LocalContext.current; val focus = LocalFocusManager.current
    val settingsFile = remember(store.root) { File(store.root, "library.json") }
    // Loaded once per store root. A missing, unreadable or undecodable file falls back to default
    // settings instead of failing.
    val settings = remember(store.root) { mutableStateOf(runCatching { LibrarySettings.decode(settingsFile.readText()) }.getOrDefault(LibrarySettings())) }
    val filter = remember { mutableStateOf(LibraryFilter.ALL) }; val query = remember { mutableStateOf("") }
    val deleteModeOn = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(setOf<String>()) }
    val deleteSelection = remember { mutableStateOf(setOf<String>()) }
    val rename = remember { mutableStateOf<KnittingProject?>(null) }
    val renameName = remember { mutableStateOf("") }
    val menuFor = remember { mutableStateOf<String?>(null) }
    val sortOpen = remember { mutableStateOf(false) }; val filterOpen = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val handles = remember { mutableMapOf<String, ImageBitmap?>() }
    val highlighted = remember { mutableStateOf<String?>(null) }
    val shown = settings.value.arranged(projects, query.value, filter.value)
    // Applies new library settings and persists them; a failed write is shown below the list.
    fun edit(next: LibrarySettings) {
        settings.value = next
        // The new settings take effect in memory even if the write fails. A later successful write
        // clears the failure message.
        failed.value = runCatching { settingsFile.writeText(next.encode()) }.isFailure
    }
    LaunchedEffect(projects.map { it.id }) {
        // Keyed on the id list, so whenever projects are added or removed, selected ids that no
        // longer exist are dropped. Without this, the selected count and a delete could refer to
        // vanished projects.
        selected.value = selected.value.intersect(projects.map { it.id }.toSet())
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                // Focus is taken off the search field before the menu opens.
                TextButton({ focus.clearFocus(); sortOpen.value = true }) {
                    Icon(Icons.AutoMirrored.Filled.Sort, null, Modifier.size(18.dp), tint = theme.accent)
                    Spacer(Modifier.width(6.dp)); Text(sortLabel(settings.value.sort), color = theme.accent)
                }
                DropdownMenu(sortOpen.value, { sortOpen.value = false }) {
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
                        // Clearing the selection on a filter change means nothing stays selected
                        // that the new filter hides.
                        filter.value = next; selected.value = emptySet(); filterOpen.value = false
                    }, trailingIcon = { if (filter.value == next) Icon(Icons.Filled.Check, null) }) }
                }
            }
            IconButton({ edit(settings.value.copy(grid = !settings.value.grid)) }, Modifier.testTag("library.layout")) {
                Icon(if (settings.value.grid) Icons.Filled.ViewList else Icons.Filled.GridView, null, tint = theme.accent)
            }
        }
    // Typing clears the selection for the same reason as a filter change. The clear icon only
    // empties the query, which can only widen the shown list.
    OutlinedTextField(query.value, { query.value = it; selected.value = emptySet() }, Modifier.fillMaxWidth().testTag("library.search"),
        placeholder = { Text(stringResource(R.string.library_search)) },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        trailingIcon = { if (query.value.isNotEmpty()) IconButton({ query.value = "" }) { Icon(Icons.Filled.Close, null) } },
        singleLine = true, shape = RoundedCornerShape(12.dp))
    if (deleteModeOn.value) Row(verticalAlignment = Alignment.CenterVertically) {
        val allShown = shown.map { it.id }.toSet()
        // Select-all adds or removes only the currently shown ids. Ids selected outside the shown
        // list are left as they are.
        TextButton({ selected.value = if (selected.value.containsAll(allShown)) selected.value - allShown else selected.value + allShown }) {
            Icon(if (selected.value.containsAll(allShown)) Icons.Filled.CheckBox else Icons.Filled.SelectAll, null, tint = theme.accent)
        }
        Spacer(Modifier.weight(1f))
        Text(stringResource(R.string.library_selected, selected.value.size), color = theme.ink, fontSize = 12.sp)
        // Copies the selection, so the dialog's count and the ids it deletes stay fixed while it
        // is open.
        IconButton({ deleteSelection.value = selected.value },
            enabled = selected.value.isNotEmpty()) { Icon(Icons.Filled.Delete, null, tint = theme.accent) }
    }
    val items: @Composable (KnittingProject) -> Unit = { project ->
        Box {
            Row(Modifier.fillMaxWidth().clickable {
                // In delete mode a tap toggles selection instead of opening the project.
                if (deleteModeOn.value) selected.value = selected.value.let { if (project.id in it) it - project.id else it + project.id } else onOpen(project.id)
            }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(project.title, Modifier.weight(1f), color = if (project.id in selected.value) theme.accent else theme.ink)
                IconButton({ menuFor.value = project.id }) { Icon(Icons.Filled.MoreVert, null, tint = theme.ink) }
            }
            // menuFor holds a single id, so at most one project menu is open at a time.
            DropdownMenu(menuFor.value == project.id, { menuFor.value = null }) {
                DropdownMenuItem({ Text(stringResource(R.string.label_rename)) }, {
                    menuFor.value = null; rename.value = project; renameName.value = project.title
                })
                DropdownMenuItem({ Text(stringResource(R.string.label_share_link)) }, {
                    menuFor.value = null; onShare(project.id)
                })
                DropdownMenuItem({ Text(stringResource(R.string.library_select_delete)) }, {
                    // Entering delete mode replaces any earlier selection with just this project.
                    menuFor.value = null; deleteModeOn.value = true; selected.value = setOf(project.id)
                })
            }
        }
    }
    when {
        // The same message covers an empty library and a query or filter with no matches.
        shown.isEmpty() -> {
            Text(stringResource(R.string.library_empty), Modifier.padding(vertical = 24.dp),
                color = theme.ink.copy(alpha = .6f))
        }
        settings.value.grid -> BoxWithConstraints {
            // Each card needs at least 145dp, and there is an 18dp gap between cards, so n cards
            // need n*163 - 18 dp. Adding 18 before dividing gives the largest n that fits. For
            // example, 360dp gives 378/163 = 2.3, so 2 columns. The floor of 1 keeps chunked()
            // from receiving zero on very narrow widths.
            val columns = maxOf(1, ((maxWidth + 18.dp) / 163.dp).toInt())
            Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                shown.chunked(columns).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        row.forEach { project -> Box(Modifier.weight(1f)) { items(project) } }
                        // Pad the last row so cards keep the same width as in full rows.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        else -> Column { shown.forEach { project -> items(project) } }
    }
    if (failed.value) Text(stringResource(R.string.save_failed), color = theme.accent)
    }
    if (rename.value != null) {
        AlertDialog(onDismissRequest = { rename.value = null }, containerColor = theme.paper,
            title = { Text(stringResource(R.string.label_rename)) },
            text = {
                OutlinedTextField(renameName.value, { renameName.value = it },
                    label = { Text(stringResource(R.string.label_title)) }, singleLine = true)
            },
            dismissButton = { TextButton({ rename.value = null }) { Text(stringResource(R.string.label_cancel)) } },
            confirmButton = {
                TextButton({
                    // The name is trimmed before saving, so a whitespace-only entry is stored as
                    // an empty title. The dialog closes whether or not a project was held.
                    rename.value?.let { store.save(it.copy(title = renameName.value.trim())) }
                    rename.value = null
                }) { Text(stringResource(R.string.label_rename)) }
            })
    }
    if (deleteSelection.value.isNotEmpty()) AlertDialog(onDismissRequest = { deleteSelection.value = emptySet() }, containerColor = theme.paper,
        title = { Text(stringResource(R.string.library_deleteTitle)) },
        text = { Text(stringResource(R.string.library_deleteMessage, deleteSelection.value.size)) },
        dismissButton = { TextButton({ deleteSelection.value = emptySet() }) { Text(stringResource(R.string.label_cancel)) } },
        confirmButton = { TextButton({
            // The set is read before it is cleared. Deleted ids also leave the selection, but
            // delete mode stays on for further picks.
            val gone = deleteSelection.value
            gone.forEach { store.delete(it) }
            selected.value = selected.value - gone
            deleteSelection.value = emptySet()
        }) { Text(stringResource(R.string.label_delete)) } })
}
