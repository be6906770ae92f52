package com.belrarel.maozhizhi.ui

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject

import java.io.File

/**
 * One library entry, drawn as a grid card or as a list row, with its pinned marker,
 * drag-to-reorder gesture and trailing actions.
 */
@Composable
private fun ProjectLibraryItem(
    rowBounds: MutableMap<String, Rect>,
    library: List<KnittingProject>,
    displaySettings: MutableState<LibrarySettings>,
    displayedIds: List<String>,
    sourceDir: File,
    onOpenProject: (String) -> Unit,
    theme: YarnTheme,
    dragHover: MutableState<Float>,
    initialOffset: MutableState<Float>,
    currentOffset: MutableState<Float>,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    context: Context,
    allowsReorder: MutableState<Boolean>,
    deleteAction: MutableState<LibraryDeleteAction?>,
    store: ProjectStore,
    onProjectMenu: (String) -> Unit,
    draggingNameId: MutableState<String?>,
    editingNameId: MutableState<String?>,
    deleteConfirmProjectId: MutableState<String?>,
    project: KnittingProject,
) {
    // Records the row's on-screen bounds so the drag gesture can find the drop target.
    val dragGesture = Modifier.onGloballyPositioned { rowBounds[project.id] = it.boundsInRoot() }.pointerInput(project.id, remember(rowBounds, project, library, displaySettings, displayedIds, sourceDir) { projectLibraryDragHandler(rowBounds, project, dragHover, displayedIds, library, displaySettings, initialOffset, sourceDir, currentOffset) })
    // In selection mode a tap toggles this project's membership in the selection instead of
    // opening it, so one click handler serves both modes.
    val openProject: () -> Unit = {
        val selecting = isSelectionMode(selectionMode)
        val projectId = project.id
        if (selecting) toggleSelection(selectedIds, projectId)
        else onOpenProject(projectId)
    }
    // The trailing actions are built once and placed by both layouts, always outside the
    // clickable, draggable area, so tapping an action never opens, selects or drags the project.
    val row: @Composable () -> Unit = { projectLibraryItemContent(selectionMode, project, context, theme, displaySettings, allowsReorder, initialOffset, sourceDir, displayedIds, currentOffset, selectedIds, deleteAction, store, onProjectMenu, draggingNameId, editingNameId, deleteConfirmProjectId) }
    if (projectLibrarySettings(displaySettings).grid) {
        Column {
            // The drag gesture, click and test tag go on the cover and details only. The same
            // "project.<id>" tag is used in both layouts, so a lookup by tag works in either mode.
            Column(modifier = Modifier.fillMaxWidth().then(dragGesture).combinedClickable(onClick = openProject).testTag("project.${project.id}"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ProjectCover(store, project, Modifier.fillMaxWidth().height(144.dp))
                LibraryDetails(project, true)
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // In the grid the pinned marker sits in the action row, pushed left of the actions
                // by the weighted spacer.
                if (project.id in projectLibrarySettings(displaySettings).pinned) {
                    Icon(imageVector = Icons.Filled.PushPin, contentDescription = stringResource(R.string.library_pinned), tint = theme.accent, modifier = Modifier.size(16.dp))
                }
                Spacer(modifier = Modifier.weight(1f))
                row()
            }
        }
        // Without this return the list layout below would also be emitted for grid cards.
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted clickable part takes all the width the trailing actions leave free, so
            // the actions keep their natural size.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .then(dragGesture)
                    .combinedClickable(onClick = openProject)
                    .padding(vertical = 14.dp)
                    .testTag("project.${project.id}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ProjectCover(store, project, Modifier.size(width = 44.dp, height = 62.dp))
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp)
                ) {
                    LibraryDetails(project, false)
                }
                if (project.id in projectLibrarySettings(displaySettings).pinned) {
                    Icon(
                        imageVector = Icons.Filled.PushPin,
                        contentDescription = stringResource(R.string.library_pinned),
                        tint = theme.accent,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
            row()
        }
        // Only list rows get a divider, because grid cards return before reaching this line.
        HorizontalDivider(color = theme.ink.copy(alpha = 0.10f), thickness = 0.5.dp)
}
