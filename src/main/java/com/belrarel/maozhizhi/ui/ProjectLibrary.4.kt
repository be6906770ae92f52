package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.LibraryFilter
import com.belrarel.maozhizhi.domain.LibraryPrefs
import com.belrarel.maozhizhi.domain.LibrarySort

/**
 * Builds the trailing control for one library row. The item and the full project list are both
 * needed because reordering works against the whole list.
 */
@Composable
private fun LibraryItemContent(
    project: KnittingProject,
    projects: List<KnittingProject>,
    context: android.content.Context,
    theme: YarnTheme,
    prefsFile: java.io.File,
    store: ProjectStore,
    onOpenProject: (String, Tab, Int) -> Unit,
    isSelectionMode: Boolean,
    prefs: LibraryPrefs,
    searchQuery: String,
    filter: LibraryFilter,
    projectOrder: Int,
    selectedIds: Set<String>,
    onToggleSelection: (String) -> Unit,
    menuProjectId: String?,
    onSetMenuProjectId: (String?) -> Unit,
    onRename: (KnittingProject) -> Unit,
    onDuplicate: (KnittingProject) -> Unit,
    onToggleFavorite: (KnittingProject) -> Unit,
    onToggleCompleted: (KnittingProject) -> Unit,
    onShare: (KnittingProject) -> Unit,
    onSaveTemplate: (KnittingProject) -> Unit,
    onResetSession: (KnittingProject) -> Unit,
    onRepairBackup: (String?) -> Unit,
    onOpenBackup: (String?) -> Unit,
    onSetProjectOrder: (String, Int?) -> Unit,
    onDelete: (KnittingProject) -> Unit,
) {
    // Selection mode shows a checkbox, plus reorder arrows when allowed. Otherwise each row gets
    // its own overflow menu.
    if (isSelectionMode) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reorder arrows only make sense for the unfiltered manual order.
            if (prefs.sort == LibrarySort.MANUAL && searchQuery.isEmpty() && filter == LibraryFilter.ALL) { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                IconButton(
                    onClick = { moveProject(project, -1, projects, prefsFile, onSetProjectOrder, prefs, projectOrder) },
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        Icons.Filled.KeyboardArrowUp,
                        contentDescription = stringResource(R.string.library_moveUp),
                        tint = theme.accent,
                    )
                }
                IconButton(
                    onClick = { moveProject(project, 1, projects, prefsFile, onSetProjectOrder, prefs, projectOrder) },
                    modifier = Modifier.size(48.dp),
                ) {
                    Icon(
                        Icons.Filled.KeyboardArrowDown,
                        contentDescription = stringResource(R.string.library_moveDown),
                        tint = theme.accent,
                    )
                }
            } }
            // Checked state comes only from the caller's selectedIds. Toggling passes just the id,
            // so the caller owns the selection set.
            Checkbox(
                checked = project.id in selectedIds,
                onCheckedChange = { onToggleSelection(project.id) },
                modifier = Modifier.semantics { semanticsOf(context, project, this) },
                colors = CheckboxDefaults.colors(checkedColor = theme.accent),
            )
        }
    } else {
        // The Box anchors the DropdownMenu to the icon button's position.
        Box(contentAlignment = Alignment.TopStart) {
            // Putting the project name in the description keeps each row's menu button distinct
            // for screen readers.
            IconButton(onClick = { onSetMenuProjectId(project.id) }) {
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = stringResource(R.string.library_actions, project.name),
                    tint = theme.accent,
                )
            }
            // Only the row whose id matches menuProjectId expands, so at most one menu is open at
            // a time. Dismissing clears the id to null, which closes it.
            DropdownMenu(
                expanded = menuProjectId == project.id,
                onDismissRequest = { onSetMenuProjectId(null) },
            ) {
                ProjectLibraryItemMenu(
                    project = project,
                    store = store,
                    context = context,
                    prefsFile = prefsFile,
                    onOpenProject = onOpenProject,
                    setMenuProjectId = onSetMenuProjectId,
                    onRename = onRename,
                    onDuplicate = onDuplicate,
                    onToggleFavorite = onToggleFavorite,
                    onToggleCompleted = onToggleCompleted,
                    onShare = onShare,
                    onSaveTemplate = onSaveTemplate,
                    onResetSession = onResetSession,
                    onRepairBackup = onRepairBackup,
                    onOpenBackup = onOpenBackup,
                    onSetProjectOrder = onSetProjectOrder,
                    onDelete = onDelete,
                )
            }
        }
    }
}

/**
 * Runs inside a non-composable semantics block, so it uses context.getString rather than
 * stringResource. A blank project name falls back to a generic label so the announcement never has
 * an empty name.
 */
private fun semanticsOf(context: android.content.Context, project: KnittingProject, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = context.getString(
        R.string.library_item_select,
        project.name.ifBlank { context.getString(R.string.common_projectFallback) },
    )
}
