/*
 * Shows a read-only preview of one stored knitting project before it is confirmed: its size,
 * shaping status, reading notes, a row-by-row review of one block against its source image, and
 * its list of sections. The project is read live from the store's projects flow, so the screen
 * redraws whenever that list changes. Block and row choices are local state, and picking a block
 * resets the row to 0. Confirming saves a copy with every cell and the rules marked confirmed, and
 * it calls onStart only when the save reports success. Two dialogs, for the full chart and the
 * original image, are opened by local flags and drawn outside the main column.
 */
package com.belrarel.maozhizhi.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.hasTechniques
import kotlin.collections.getOrNull
import kotlin.collections.take
import kotlin.collections.joinToString

@Composable
fun PackagePreviewScreen(
    store: ProjectStore,
    projectId: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onStart: () -> Unit,
) {
    val theme = LocalYarnTheme.current
    val projects by store.projects.collectAsState()
    // If no project in the current list has this id, nothing is drawn; the screen draws again once
    // the list holds it.
    val project = projects.firstOrNull { it.id == projectId } ?: return
    // block is an index into project.blocks, and row is a zero-based index into the selected
    // block's cells. Both are remembered across recompositions but are not saved to the store.
    var block by remember { mutableIntStateOf(0) }
    var row by remember { mutableIntStateOf(0) }
    var chart by remember { mutableStateOf(false) }
    var imageOpen by remember { mutableStateOf(false) }
    // While block has no matching entry in project.blocks, the screen draws nothing.
    val current = project.blocks.getOrNull(block) ?: return
    // 确认候选能否通过，决定确认按钮是否可用
    val canConfirm = remember(project) { confirmationCandidate(project).canConfirm }

    // The scrolling body takes all the height left by weight(1f), so the confirm button below it
    // stays pinned at the bottom.
    Column(
        Modifier.fillMaxSize().background(theme.paper).safeDrawingPadding(),
    ) {
        ScreenHeader(stringResource(R.string.package_preview), onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(project.name, color = theme.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.package_dimensions, project.columns, project.totalRows),
                color = theme.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            // 诚实边界说明：能识别什么、不能承诺什么
            Text(
                stringResource(R.string.package_previewIntro),
                color = theme.ink, fontSize = 13.sp,
            )
            if (project.staysOnDevice) {
                Text(stringResource(R.string.shaping_localReview), color = theme.accent, fontSize = 11.sp)
            }
            // Shaping issues are joined with ", " into one line shown in the accent colour. With
            // no issues, the valid message is shown in ink instead.
            if (project.hasShaping) {
                Text(
                    if (project.shapingIssues.isEmpty()) stringResource(R.string.shaping_valid)
                    else stringResource(R.string.shaping_issues, project.shapingIssues.joinToString(", ")),
                    color = if (project.shapingIssues.isEmpty()) theme.ink else theme.accent,
                    fontSize = 12.sp,
                )
                // 只有项目含技法时才用技法图例，否则用普通图例
                if (project.hasTechniques) TechniqueLegend(project) else StitchLegend()
            }
            // The reading notes heading and text appear only when importNote is non-null and not
            // blank.
            project.importNote?.takeIf { it.isNotBlank() }?.let {
                Text(stringResource(R.string.package_readingNotes), color = theme.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(it, color = theme.ink.copy(alpha = 0.8f), fontSize = 13.sp)
            }
            // 紧凑入口：原图对照 / 全图预览收敛到一行，省出中部给对照主功能
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                TextButton(onClick = { imageOpen = true }) {
                    Text(stringResource(R.string.review_original), color = theme.accent)
                }
                TextButton(onClick = { chart = true }) {
                    Text(stringResource(R.string.preview_title), color = theme.accent)
                }
            }
            // 原图对照主功能：选 block + 滑条 → AlignedRowReview
            BlockPickerRow(project, block) {
                block = it
                row = 0
            }
            // The label shows the printed row number, firstPrintedRow plus the zero-based row:
            // firstPrintedRow 5 and row 2 give 7. maxOf keeps the range at 0..0 when the block has
            // no rows.
            StepperRow(
                stringResource(R.string.package_printedRow, current.firstPrintedRow + row),
                row,
                0..maxOf(0, current.cells.size - 1),
            ) { row = it }
            AlignedRowReview(current, row, current.columns, null, store, theme) { }
            if (project.hasShaping) {
                // 所选 block 之前各段的行数之和，加片内 row，得到全局行号
                val lead = project.sections.take(block).sumOf { it.rowCount }
                // The +1 makes global one-based. With sections of 10 and 8 rows, block 2 and row 3
                // give lead 18 and global 22. This relies on sections lining up with blocks by
                // index.
                val global = lead + row + 1
                ShapingRowSummary(project, global)
                Text(projectInstruction(project, global), color = theme.ink, fontSize = 14.sp)
                // The finishing note is shown only when the chosen row is the project's last row.
                if (global == project.totalRows) {
                    project.finishingNote?.let {
                        Text(it, color = theme.ink, fontSize = 12.sp)
                    }
                }
            }
            Text(
                stringResource(R.string.package_compareHint),
                color = theme.mutedInk, fontSize = 11.sp,
            )
            Text(stringResource(R.string.sections_title), color = theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Each section finds its block by blockID, and a section with no matching block is
            // skipped. Its range is shifted into printed numbers, so firstPrintedRow 1 with rows 1
            // to 12 shows 1 to 12.
            project.sections.forEach { section ->
                val sectionBlock = project.blocks.find { it.id == section.blockID }
                    ?: return@forEach
                Text(
                    stringResource(
                        R.string.package_section,
                        sectionBlock.name,
                        sectionBlock.firstPrintedRow + section.firstRow - 1,
                        sectionBlock.firstPrintedRow + section.lastRow - 1,
                        section.repeats,
                    ),
                    color = theme.ink, fontSize = 13.sp,
                )
            }
            TextButton(onClick = onEdit) {
                Text(stringResource(R.string.package_edit), color = theme.accent)
            }
            // When the candidate cannot be confirmed, this hint explains why the confirm button is
            // disabled.
            if (!canConfirm) {
                Text(stringResource(R.string.review_blocked), color = theme.accent, fontSize = 12.sp)
            }
            // The blank space at the end lets the last lines scroll clear of the pinned button
            // area.
            Spacer(Modifier.height(72.dp))
        }
        Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
            // enabled comes from canConfirm, which is remembered per project value, so it updates
            // only when the project changes. On click a new candidate is built, and the project on
            // screen is not marked. onStart runs only if save returns true; otherwise the user
            // stays here.
            PrimaryButton(
                text = stringResource(R.string.package_confirm),
                enabled = canConfirm,
            ) {
                // 只有保存成功才开始
                if (store.save(confirmationCandidate(project))) onStart()
            }
        }
    }
    // Both dialogs sit outside the column so they are not inside the scrolling body.
    if (chart) FullChartDialog(project, onClose = { chart = false })
    if (imageOpen) {
        val sourceFile = current.sourceFile
        // The image bytes are read and decoded once for each sourceFile. A null sourceFile,
        // missing bytes or data that BitmapFactory cannot decode all give a null bitmap.
        val bitmap = remember(sourceFile) {
            sourceFile?.let { store.readImage(it) }
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
        // With no bitmap, no dialog is drawn.
        if (bitmap != null) {
            AlertDialog(
                onDismissRequest = { imageOpen = false },
                confirmButton = {
                    TextButton(onClick = { imageOpen = false }) {
                        Text(stringResource(R.string.done), color = theme.accent)
                    }
                },
                title = { Text(stringResource(R.string.review_original), color = theme.ink) },
                text = {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.review_original),
                        modifier = Modifier.fillMaxWidth().height(360.dp),
                    )
                },
                containerColor = theme.paper,
            )
        }
    }
}

// The instruction for one row of the project: its stitch runs in reading order, each named as on
// the workbench's run chips, e.g. "Knit 3, Purl 2".
@Composable
private fun projectInstruction(project: KnittingProject, row: Int): String = project.runs(row).map { runLabel(it) }.joinToString(", ")

/** 只复核、不改内容：所有格子标记已确认，规则标记为已确认。revision 不变，
 *  确认基线即当前内容 */
private fun confirmationCandidate(project: KnittingProject): KnittingProject {
    // All the marks below are applied to the copy returned by deepCopy. This function does not
    // write to the project passed in.
    val candidate = project.deepCopy()
    // Every cell in every row of every block gets reviewed set to true, whatever its earlier
    // state.
    candidate.blocks.forEach { chart ->
        chart.cells.forEach { row -> row.forEach { it.reviewed = true } }
    }
    candidate.rules.confirmed = true
    candidate.confirmedRevision = candidate.revision
    return candidate
}

/**
 * Draws one tappable name per block, wrapping onto new lines when the blocks do not fit. The one
 * whose index equals selected gets a tinted rounded background and bolder text.
 */
@Composable
private fun BlockPickerRow(project: KnittingProject, selected: Int, onSelect: (Int) -> Unit) {
    val theme = LocalYarnTheme.current
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.review_block), color = theme.ink, fontSize = 13.sp)
        // The list index, not the block id, is passed to onSelect, because the screen's block
        // state is an index into project.blocks.
        project.blocks.forEachIndexed { index, chartBlock ->
            val active = index == selected
            Text(
                text = chartBlock.name,
                color = if (active) theme.accent else theme.ink,
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier
                    .background(
                        if (active) theme.accent.copy(alpha = 0.12f) else Color.Transparent,
                        RoundedCornerShape(8.dp),
                    )
                    .clickable { onSelect(index) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}
