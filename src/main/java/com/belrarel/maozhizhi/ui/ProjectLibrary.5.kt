package com.belrarel.maozhizhi.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.LibrarySettings
import com.belrarel.maozhizhi.domain.freshCopy

import java.io.File

/** 往上移一位；往下同理。 */
private fun moveUp(
    project: KnittingProject,
    order: List<String>,
    settingsRef: MutableState<LibrarySettings>,
    file: File,
    loadFailedRef: MutableState<Boolean>,
) {
    editSettings(file, settingsRef, loadFailedRef, currentSettings(settingsRef).move(project.id, -1, order))
}

private fun moveDown(
    project: KnittingProject,
    order: List<String>,
    settingsRef: MutableState<LibrarySettings>,
    file: File,
    loadFailedRef: MutableState<Boolean>,
) {
    // This is the same as moveUp, with a step of +1 instead of -1.
    editSettings(file, settingsRef, loadFailedRef, currentSettings(settingsRef).move(project.id, 1, order))
}

/** 选择框的无障碍描述，带上项目名。 */
private fun SemanticsPropertyReceiver.selectDescription(context: Context, project: KnittingProject) {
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
    selectedId: MutableState<String?>,
    pendingAction: MutableState<String?>,
    loadFailedRef: MutableState<Boolean>,
    selectionRef: MutableState<Set<String>>,
) {
    // This saves nothing yet. It fills the draft with the current name and sets selectedId, which
    // saveNameButton reads.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_rename)) },
        onClick = {
            draftName.value = project.name
            selectedId.value = project.id
            pendingAction.value = null
        },
    )
    // The copy is saved at once, under the library_copyName string formatted with the original
    // name.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_duplicate)) },
        onClick = {
            store.save(freshCopy(project, context.getString(R.string.library_copyName, project.name)))
            pendingAction.value = null
        },
    )
    DropdownMenuItem(
        text = {
            Text(
                stringResource(
                    if (currentSettings(settingsRef).pinned.contains(project.id)) R.string.library_unpin
                    else R.string.library_pin,
                ),
            )
        },
        onClick = {
            val settings = currentSettings(settingsRef)
            val pinned =
                if (project.id in settings.pinned) settings.pinned - project.id else settings.pinned + project.id
            editSettings(file, settingsRef, loadFailedRef, settings.copy(pinned = pinned))
            pendingAction.value = null
        },
    )
    DropdownMenuItem(
        text = {
            Text(
                stringResource(
                    if (project.id in currentSettings(settingsRef).archived) R.string.library_restore
                    else R.string.library_archive,
                ),
            )
        },
        onClick = {
            val settings = currentSettings(settingsRef)
            val archived =
                if (project.id in settings.archived) settings.archived - project.id else settings.archived + project.id
            editSettings(file, settingsRef, loadFailedRef, settings.copy(archived = archived))
            pendingAction.value = null
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_continue)) },
        onClick = {
            pendingAction.value = null
            onOpen(project.id)
        },
    )
    // The selection restarts with only this project and drops any earlier selection.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_select_many)) },
        onClick = {
            pendingAction.value = null
            selectionRef.value = setOf(project.id)
        },
    )
}

/** 改名对话框的保存按钮：去掉首尾空白后名字不能为空。 */
@Composable
private fun saveNameButton(
    store: ProjectStore,
    draftName: MutableState<String>,
    selectedId: MutableState<String?>
) {
    // If selectedId matches no stored project, nothing is saved, but the dialog still closes
    // because selectedId is cleared either way.
    TextButton(
        onClick = {
            // 在副本上改名并刷新修改时间，再保存。
            store.project(selectedId.value)?.deepCopy()?.also {
                // This is trimmed the same way as the enabled check, so the button can only save a
                // name that is not blank.
                it.name = draftName.value.trim()
                it.updatedAt = KnittingProject.nowReferenceSeconds()
                store.save(it)
            }
            selectedId.value = null
        },
        enabled = draftName.value.trim().isNotEmpty(),
    ) { Text(stringResource(R.string.action_save)) }
}
