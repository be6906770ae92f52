/*
 * Builds the screen where a user checks and corrects a knitting project's chart before starting
 * it: stitches, yarns, symbols and row plans per cell range, plus shaping, rules and the section
 * list. The project is read from the store's projects flow, and every change goes through the
 * local edit helper: it deep-copies the project, changes the copy, saves it and records undo
 * history, and the screen redraws from the store's next emission. Block, row, column and endColumn
 * are local selection state that decide which cells an edit touches. Block switches, undo, redo
 * and shaping jumps reset that selection. Source and corrected images are loaded with
 * store.readImage and decoded with BitmapFactory for the row strip and the location outline.
 */
package com.belrarel.maozhizhi.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.ChartBlock
import com.belrarel.maozhizhi.domain.ChartRowPlan
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.PatternSection
import com.belrarel.maozhizhi.domain.QuadProjection
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.empty
import com.belrarel.maozhizhi.domain.hasTechniques
import com.belrarel.maozhizhi.domain.unresolved
import kotlin.math.max
import kotlin.math.min

// The review screen's main composable: it finds the chosen project, keeps the review
// state, and lays out the header, block and row/column steppers, the shaping and
// rules sections, and the confirm and preview actions.
@Composable
fun ReviewScreen(
    store: ProjectStore,
    projectId: String,
    onBack: () -> Unit,
    onPreview: () -> Unit,
    onStart: () -> Unit,
) {
    val theme = LocalYarnTheme.current
    val projects by store.projects.collectAsState()
    // When no project in the store's list has this id, the composable returns before drawing
    // anything, so a deleted or unknown id gives an empty screen.
    val current = projects.firstOrNull { it.id == projectId } ?: return
    // Selection state: block is an index into current.blocks, row is a 0-based index into that
    // block's cells, and column..endColumn is the inclusive column range that the yarn, symbol and
    // stitch edits apply to.
    var block by remember { mutableIntStateOf(0) }
    var yarnPicker by remember { mutableStateOf(false) }
    var techniquePicker by remember { mutableStateOf(false) }
    var row by remember { mutableIntStateOf(0) }
    var column by remember { mutableIntStateOf(0) }
    var endColumn by remember { mutableIntStateOf(0) }
    var shapingAddress by remember { mutableStateOf("") }
    var sourceOpen by remember { mutableStateOf(false) }
    var showPalette by remember { mutableStateOf(false) }
    var openError by remember { mutableStateOf<String?>(null) }
    // Undo and redo hold whole project snapshots. They live only in this composition through
    // remember, so leaving the screen discards the history.
    var undoStack by remember { mutableStateOf(emptyList<KnittingProject>()) }
    var redoStack by remember { mutableStateOf(emptyList<KnittingProject>()) }

    // Applies a change to a copy of the project, saves it and records the undo history.
    fun edit(change: (KnittingProject) -> Unit) {
        // The change runs on a deep copy, so the displayed project is never changed in place. If
        // save returns false, the copy is dropped and neither stack changes.
        val next = current.deepCopy()
        change(next)
        if (store.save(next)) {
            // The pre-edit project is pushed, and any new edit clears redo. This is the usual
            // linear history: after undo, then an edit, the undone states are gone.
            undoStack = undoStack + current
            redoStack = emptyList()
        }
    }

    // Clamps a stale block index into range. For example, block 5 with 3 blocks gives 2. With no
    // blocks at all, getOrNull returns null on the next line and nothing is drawn.
    val boundedBlock = block.coerceIn(0, max(0, current.blocks.size - 1))
    val chart = current.blocks.getOrNull(boundedBlock) ?: return

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.paper)
            .safeDrawingPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.work_back),
                modifier = Modifier.size(44.dp).clickable(onClick = onBack).padding(10.dp),
                tint = theme.ink,
            )
            Text(
                stringResource(R.string.review_title),
                Modifier.weight(1f),
                color = theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Icon(
                Icons.AutoMirrored.Filled.Undo,
                contentDescription = stringResource(R.string.undo),
                modifier = Modifier.size(44.dp)
                    .clickable(enabled = undoStack.isNotEmpty()) {
                        // Undo saves the newest snapshot as the whole project and moves the
                        // displayed one onto redo. The selection is reset because the restored
                        // project may have fewer blocks or rows than the indices point at.
                        val previous = undoStack.lastOrNull()
                        if (previous != null && store.save(previous)) {
                            undoStack = undoStack.dropLast(1)
                            redoStack = redoStack + current
                            block = block.coerceIn(0, max(0, previous.blocks.size - 1))
                            row = 0
                            column = 0
                            endColumn = 0
                        }
                    }.padding(10.dp),
                tint = if (undoStack.isEmpty()) theme.ink.copy(alpha = 0.3f) else theme.accent,
            )
            Icon(
                Icons.AutoMirrored.Filled.Redo,
                contentDescription = stringResource(R.string.redo),
                modifier = Modifier.size(44.dp)
                    .clickable(enabled = redoStack.isNotEmpty()) {
                        // Redo mirrors undo: it saves the last redo snapshot, returns the
                        // displayed project to the undo stack, and resets the selection for the
                        // same reason.
                        val following = redoStack.lastOrNull()
                        if (following != null && store.save(following)) {
                            redoStack = redoStack.dropLast(1)
                            undoStack = undoStack + current
                            block = block.coerceIn(0, max(0, following.blocks.size - 1))
                            row = 0
                            column = 0
                            endColumn = 0
                        }
                    }.padding(10.dp),
                tint = if (redoStack.isEmpty()) theme.ink.copy(alpha = 0.3f) else theme.accent,
            )
        }
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
                Text(stringResource(R.string.review_headline), color = theme.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.review_intro), color = theme.ink.copy(alpha = 0.7f), fontSize = 13.sp)
                // Each keystroke is a separate edit, so every character typed becomes its own save
                // and its own undo step.
                OutlinedTextField(
                    value = current.name,
                    onValueChange = { name ->
                        edit { it.name = name }
                    },
                    label = { Text(stringResource(R.string.library_title)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Picking another block resets row and both column bounds to 0, so the selection
                // never points past the new block's size.
                BlockPicker(current, block) {
                    block = it
                    row = 0
                    column = 0
                    endColumn = 0
                }
                // Sets the printed number of this block's first row, within 0..10000. The row
                // stepper label below adds the 0-based row index to it.
                StepperRow(
                    stringResource(R.string.review_printedStart, chart.firstPrintedRow),
                    chart.firstPrintedRow,
                    0..10000,
                ) { value ->
                    edit { next -> next.blocks[block].firstPrintedRow = value }
                }
                if (current.hasShaping) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only digits are kept, up to five of them. For example, typing 12a345
                        // leaves 12345.
                        OutlinedTextField(
                            value = shapingAddress,
                            onValueChange = { shapingAddress = it.filter(Char::isDigit).take(5) },
                            label = { Text(stringResource(R.string.shaping_jump)) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // A number that does not parse, or that addressOf does not resolve, leaves
                        // the selection and the typed text unchanged. A match selects that block
                        // and source row, resets the columns and clears the field.
                        TextButton(
                            onClick = {
                                shapingAddress.toIntOrNull()?.let { current.addressOf(it) }?.let { address ->
                                    block = address.blockIndex
                                    row = address.sourceRow
                                    column = 0
                                    endColumn = 0
                                    shapingAddress = ""
                                }
                            },
                        ) {
                            Text(stringResource(R.string.shaping_jump), color = theme.accent)
                        }
                    }
                }
                // The label shows printed numbers. With firstPrintedRow 1 and 20 rows, index 0 is
                // shown as 1 and the last row as 20, while the stepper itself moves over the
                // indices 0..19.
                StepperRow(
                    stringResource(
                        R.string.review_row,
                        chart.firstPrintedRow + row,
                        chart.firstPrintedRow + chart.cells.size - 1,
                    ),
                    row,
                    0..max(0, chart.cells.size - 1),
                ) { row = it }
                // The link to the original image appears only for blocks that have a corrected
                // file. It toggles a view of the untouched source image with the current cell
                // outlined.
                if (chart.correctedFile != null) {
                    Text(
                        stringResource(R.string.review_original),
                        color = theme.accent,
                        fontSize = 13.sp,
                        modifier = Modifier.clickable { sourceOpen = !sourceOpen }.padding(vertical = 4.dp),
                    )
                    if (sourceOpen) {
                        // Reading and decoding are keyed on the file and the bytes, so the image
                        // is not reloaded on every recomposition. Missing bytes or undecodable
                        // data leave bitmap null, and nothing is drawn.
                        val bytes = remember(chart.sourceFile) { chart.sourceFile?.let(store::readImage) }
                        val bitmap = remember(bytes) {
                            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                        }
                        bitmap?.let {
                            SourceLocationCanvas(
                                it,
                                chart,
                                row,
                                column,
                                Modifier.fillMaxWidth().height(260.dp),
                            )
                        }
                    }
                }
                // Tapping a cell in the aligned row selects that one cell, so start and end become
                // the same column.
                AlignedRowReview(chart, row, chart.columns, column, store, theme) { touched ->
                    column = touched
                    endColumn = touched
                }
                // Moving the start column also moves endColumn to it, which keeps the range
                // non-empty and collapses it to a single cell.
                StepperRow(
                    stringResource(R.string.review_column, column + 1),
                    column,
                    0..max(0, chart.columns - 1),
                ) {
                    column = it
                    endColumn = it
                }
                // The range's lower bound is the start column, so endColumn can never be left of
                // it. The label shows both ends 1-based.
                StepperRow(
                    stringResource(R.string.review_range, column + 1, endColumn + 1),
                    endColumn,
                    column..max(column, chart.columns - 1),
                ) { endColumn = it }
                TextButton(onClick = { yarnPicker = true }) {
                    Text(stringResource(R.string.yarn_shared))
                }
                if (yarnPicker) {
                    // The dialog opens with the first selected cell's values. On confirm, all
                    // three yarn fields are written to every cell in column..endColumn, and each
                    // of those cells is marked unreviewed again.
                    YarnAssignmentDialog(
                        chart.cells[row][column],
                        { yarnColor, backYarnColor, yarnName ->
                            edit { next ->
                                for (index in column..endColumn) {
                                    val cell = next.blocks[block].cells[row][index]
                                    cell.yarnColor = yarnColor
                                    cell.backYarnColor = backYarnColor
                                    cell.yarnName = yarnName
                                    cell.reviewed = false
                                }
                            }
                        },
                    ) { yarnPicker = false }
                }
                TextButton(onClick = { techniquePicker = true }) {
                    Text(stringResource(R.string.technique_table))
                }
                if (techniquePicker) {
                    TechniquePicker({ symbol ->
                        edit { next ->
                            val cells = next.blocks[block].cells[row]
                            // The end index is clamped to the block's last column before the loop.
                            for (index in column..minOf(endColumn, chart.columns - 1)) {
                                cells[index].symbol = symbol
                                cells[index].reviewed = false
                            }
                        }
                    }) { techniquePicker = false }
                }
                // Row plans are only offered for projects with techniques. The editor starts from
                // this row's saved plan, or a default plan when none is stored.
                if (current.hasTechniques) {
                    Text(stringResource(R.string.technique_countCheckOnly), fontSize = 12.sp)
                    RowPlanEditor(chart.rowPlans?.getOrNull(row) ?: ChartRowPlan()) { plan ->
                        edit { next ->
                            val target = next.blocks[block]
                            // When the block has no plan list yet, one default plan is created per
                            // row before the current row's entry is replaced, so the list length
                            // matches the row count.
                            val plans = (target.rowPlans ?: List(chart.cells.size) { ChartRowPlan() }).toMutableList()
                            plans[row] = plan
                            target.rowPlans = plans
                        }
                    }
                }
                // Choosing a stitch sets it on every cell of the range, clears any technique
                // symbol, and marks those cells unreviewed.
                StitchPalette { stitch ->
                    edit { next ->
                        val cells = next.blocks[block].cells[row]
                        for (index in column..endColumn) {
                            cells[index].stitch = stitch
                            cells[index].symbol = null
                            cells[index].reviewed = false
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Marks every cell of the row reviewed, then steps to the next row, staying on
                    // the last row at the end. The step happens right away, whether or not the
                    // save succeeded. The button is enabled only when no cell in the row is
                    // unresolved.
                    TextButton(
                        onClick = {
                            edit { next -> next.blocks[block].cells[row].forEach { it.reviewed = true } }
                            row = (row + 1).coerceAtMost(max(0, chart.cells.size - 1))
                        },
                        enabled = chart.cells[row].none { it.unresolved },
                    ) {
                        Text(stringResource(R.string.review_confirmRow), color = theme.accent)
                    }
                    // Searches forward only, from the row after the current one, for a row with an
                    // unreviewed cell, and selects its first unreviewed column. For example, from
                    // row 2, when row 3 is all reviewed and row 4 has column 6 unreviewed, the
                    // selection becomes row 4, column 6. With nothing found, nothing changes.
                    TextButton(
                        onClick = {
                            val nextRow = (row + 1 until chart.cells.size).firstOrNull { index ->
                                chart.cells[index].any { !it.reviewed }
                            }
                            if (nextRow != null) {
                                val nextColumn = chart.cells[nextRow].indexOfFirst { !it.reviewed }
                                row = nextRow
                                column = nextColumn
                                endColumn = nextColumn
                            }
                        },
                    ) {
                        Text(stringResource(R.string.review_nextIssue), color = theme.accent)
                    }
                }
                // Confirming the whole block marks every cell reviewed in one edit. It is enabled
                // only when the block's unknownCount is 0.
                TextButton(
                    onClick = {
                        edit { next ->
                            next.blocks[block].cells.forEach { cells -> cells.forEach { it.reviewed = true } }
                        }
                    },
                    enabled = chart.unknownCount == 0,
                ) {
                    Text(stringResource(R.string.review_confirmBlock), color = theme.accent)
                }
                Text(
                    stringResource(R.string.review_confirmNote),
                    color = theme.mutedInk,
                    fontSize = 11.sp,
                )
                HorizontalRule()
                Text(stringResource(R.string.rules_title), color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (current.hasShaping) {
                    // A missing cast-on count is shown and stepped as 5. The upper bound is 2000
                    // with techniques and 240 without.
                    val castOn = current.castOnStitches ?: 5
                    StepperRow(
                        stringResource(R.string.shaping_castOn, castOn),
                        castOn,
                        1..(if (current.hasTechniques) 2000 else 240),
                    ) { value -> edit { it.castOnStitches = value } }
                    ToggleRow(
                        stringResource(R.string.shaping_firstCastOn),
                        current.firstRowIsCastOn == true,
                    ) { value -> edit { it.firstRowIsCastOn = value } }
                    // With no shaping issues a valid message is shown in ink; otherwise the issues
                    // are joined with commas and shown in the accent color.
                    Text(
                        if (current.shapingIssues.isEmpty()) stringResource(R.string.shaping_valid)
                        else stringResource(R.string.shaping_issues, current.shapingIssues.joinToString(", ")),
                        color = if (current.shapingIssues.isEmpty()) theme.ink else theme.accent,
                        fontSize = 12.sp,
                    )
                    if (current.hasTechniques) TechniqueLegend(current) else StitchLegend()
                }
                Text(stringResource(R.string.rules_legend), color = theme.ink.copy(alpha = 0.75f), fontSize = 13.sp)
                // A null circular setting reads as off. Each rule toggle also clears the confirmed
                // flag, so any rule change has to be confirmed again.
                ToggleRow(stringResource(R.string.rules_circular), current.rules.circular == true) { value ->
                    edit {
                        it.rules.circular = value
                        it.rules.confirmed = false
                    }
                }
                ToggleRow(stringResource(R.string.rules_frontView), current.rules.frontView) { value ->
                    edit {
                        it.rules.frontView = value
                        it.rules.confirmed = false
                    }
                }
                Text(stringResource(R.string.rules_frontNote), color = theme.ink.copy(alpha = 0.6f), fontSize = 11.sp)
                ToggleRow(stringResource(R.string.rules_firstRS), current.rules.firstRowRightSide) { value ->
                    edit {
                        it.rules.firstRowRightSide = value
                        it.rules.confirmed = false
                    }
                }
                ToggleRow(stringResource(R.string.rules_firstRTL), current.rules.firstRowRightToLeft) { value ->
                    edit {
                        it.rules.firstRowRightToLeft = value
                        it.rules.confirmed = false
                    }
                }
                // Only this toggle sets confirmed directly. All the other rule and section edits
                // reset it to false.
                ToggleRow(stringResource(R.string.rules_confirm), current.rules.confirmed) { value ->
                    edit { it.rules.confirmed = value }
                }
                HorizontalRule()
                Text(stringResource(R.string.sections_title), color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.sections_note), color = theme.mutedInk, fontSize = 12.sp)
                // Each section editor hands back an action that takes the project copy and an
                // index. This loop supplies the section's position, so the action changes the same
                // slot in the copy.
                current.sections.forEachIndexed { index, section ->
                    SectionEditor(current, index, section) { action ->
                        edit { next -> action(next, index) }
                    }
                }
                // A new section covers the current block from row 1 to its last row, once, and
                // needs the rules to be confirmed again.
                TextButton(
                    onClick = {
                        edit { next ->
                            next.sections = next.sections + PatternSection(
                                blockID = chart.id,
                                firstRow = 1,
                                lastRow = chart.cells.size,
                                repeats = 1,
                            )
                            next.rules.confirmed = false
                        }
                    },
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = theme.accent,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.section_add), color = theme.accent)
                }
                Text(
                    stringResource(R.string.sections_total, current.totalRows),
                    color = theme.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The summary adds unknown and unchecked cell counts over all blocks, not just the
                // selected one.
                Text(
                    stringResource(
                        R.string.review_summary,
                        current.blocks.sumOf { it.unknownCount },
                        current.blocks.sumOf { it.uncheckedCount },
                    ),
                    color = theme.accent,
                    fontSize = 14.sp,
                )
                // Preview is enabled only when the sections add up to at least one row.
                TextButton(onClick = onPreview, enabled = current.totalRows > 0) {
                    Text(
                        stringResource(R.string.preview_title),
                        color = theme.accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                PrimaryButton(
                    stringResource(R.string.review_start),
                    enabled = current.canConfirm,
                    fill = theme.pink,
                ) {
                    // This writes confirmedRevision on the displayed project itself and saves it
                    // without going through edit, so the undo and redo stacks are not touched.
                    // Navigation happens only when the save succeeds.
                    current.confirmedRevision = current.revision
                    if (store.save(current)) {
                        onStart()
                    }
                }
                // When confirmation is blocked, a hint is shown under the start button.
                if (!current.canConfirm) Text(
                    stringResource(R.string.review_blocked),
                    color = theme.ink.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws a 1 dp full-width divider in the theme's pink at 60 percent alpha.
 */
@Composable
private fun HorizontalRule() {
    val theme = LocalYarnTheme.current
    Box(Modifier.fillMaxWidth().height(1.dp).background(theme.pink.copy(alpha = 0.6f)))
}

/**
 * Shows the selected block's name, or an empty label for an out-of-range index, and opens a
 * dropdown with one numbered entry per block. The menu's open state is kept here, and choosing an
 * entry closes it before reporting the index.
 */
@Composable
private fun BlockPicker(project: KnittingProject, selected: Int, onSelect: (Int) -> Unit) {
    val theme = LocalYarnTheme.current
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = true }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.review_block), fontSize = 14.sp, color = theme.ink,
                modifier = Modifier.width(64.dp)
            )
            val name = project.blocks.getOrNull(selected)?.name ?: ""
            Text(
                name, fontSize = 15.sp, color = theme.accent,
                fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f)
            )
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = theme.accent)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            project.blocks.forEachIndexed { i, b ->
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.block_number, i + 1) + " · " + b.name) },
                    onClick = { open = false; onSelect(i) }
                )
            }
        }
    }
}

/**
 * Writes a value into the given Boolean state holder.
 */
private fun sectionEditorLambda3(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads the current value of the given Boolean state holder.
 */
private fun sectionEditorLambda2(state: MutableState<Boolean>): Boolean = state.value

/**
 * Looks up the block that a section references and wraps the section's controls in a SectionCard.
 * The block menu's open flag is remembered here, one per section editor, and passed down.
 */
@Composable
private fun SectionEditor(
    project: KnittingProject,
    index: Int,
    section: PatternSection,
    onEdit: ((KnittingProject, Int) -> Unit) -> Unit
) {
    val theme = LocalYarnTheme.current
    val block = project.blocks.firstOrNull { it.id == section.blockID }
    // Row count of the referenced chart block, 1 when the block is missing
    val size = block?.cells?.size ?: 1
    val blockMenuOpen = remember { mutableStateOf(false) }
    SectionCard { SectionRow(section, onEdit, size, index, theme, project, blockMenuOpen) }
}

/**
 * Edits one section: move up, delete, block choice, first row, last row and repeats. Each change
 * is built as an action on (project copy, index) and passed to edit, which runs it on the caller's
 * copy with this section's position. Every action also clears rules.confirmed.
 */
@Composable
private fun SectionRow(
    section: PatternSection,
    edit: ((KnittingProject, Int) -> Unit) -> Unit,
    maxRow: Int,
    index: Int,
    theme: YarnTheme,
    project: KnittingProject,
    blockMenuOpen: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.section_number, index + 1), color = theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        // Swaps this section with the one above it
        val moveSectionUp = remember(edit) {
            {
                edit { next, i ->
                    val sections = next.sections.toMutableList()
                    val previous = sections[i - 1]
                    sections[i - 1] = sections[i]
                    sections[i] = previous
                    next.sections = sections
                    next.rules.confirmed = false
                }
            }
        }
        Icon(Icons.Filled.ArrowUpward, stringResource(R.string.section_moveUp),
            Modifier.size(40.dp).clickable(enabled = index > 0, onClick = moveSectionUp).padding(10.dp),
            tint = if (index == 0) theme.ink.copy(alpha = 0.25f) else theme.accent)

        // Deleting is enabled only while more than one section exists, so the list never becomes
        // empty through this button.
        val deleteSection = remember(edit) {
            {
                edit { next, i ->
                    val sections = next.sections.toMutableList()
                    sections.removeAt(i)
                    next.sections = sections
                    next.rules.confirmed = false
                }
            }
        }
        Icon(Icons.Filled.Delete, stringResource(R.string.delete),
            Modifier.size(40.dp).clickable(enabled = project.sections.size > 1,onClick = deleteSection).padding(10.dp),
            tint = if (project.sections.size == 1) theme.ink.copy(alpha = 0.25f) else theme.accent)
    }
    Box {
        val block = project.blocks.firstOrNull { it.id == section.blockID }
        val blockLabel = block?.name ?: ""
        // The block menu's open flag is the state passed in from SectionEditor, so it survives
        // this row's recompositions.
        val openBlockMenu = remember { { blockMenuOpen.value = true } }
        Text(
            blockLabel,
            Modifier.clickable(onClick = openBlockMenu).padding(horizontal = 0.dp, vertical = 6.dp),
            color = theme.accent, fontSize = 14.sp
        )
        val closeBlockMenu = remember { { blockMenuOpen.value = false } }
        DropdownMenu(
            blockMenuOpen.value,
            onDismissRequest = closeBlockMenu
        ) {
            project.blocks.forEachIndexed { index, block ->
                // Assigns the chosen block to this section and closes the menu
                val selectBlock = remember(edit, block) {
                    {
                        edit { next, i ->
                            next.sections[i].blockID = block.id
                            next.rules.confirmed = false
                        }
                        blockMenuOpen.value = false
                    }
                }
                DropdownMenuItem(text = {
                    Text(stringResource(R.string.block_number, index + 1))
                },
                    onClick = selectBlock
                )
            }
        }
    }

    val setFirstRow = remember(edit) {
        { value: Int ->
            edit { next, i ->
                next.sections[i].firstRow = value
                next.rules.confirmed = false
            }
        }
    }

    // The first row ranges from 1 up to the current last row, and at least 1, so it cannot pass
    // the last row.
    StepperRow(
        stringResource(R.string.section_first, section.firstRow),
        section.firstRow, 1..maxOf(1, section.lastRow),
        onChange = setFirstRow
    )

    val setLastRow = remember(edit) {
        { value: Int ->
            edit { next, i ->
                next.sections[i].lastRow = value
                next.rules.confirmed = false
            }
        }
    }

    // The last row ranges from the first row to the block's row count. For example, first row 3 in
    // a 20-row block gives 3..20. When the referenced block is missing, maxRow is 1 and the range
    // collapses to 3..3.
    StepperRow(
        stringResource(R.string.section_last, section.lastRow),
        section.lastRow, section.firstRow..maxOf(section.firstRow, maxRow),
        onChange = setLastRow
    )

    val setRepeats = remember(edit) {
        { value: Int ->
            edit { next, i ->
                next.sections[i].repeats = value
                next.rules.confirmed = false
            }
        }
    }

    // Repeats are limited to 1..100.
    StepperRow(
        stringResource(R.string.section_repeats, section.repeats),
        section.repeats, 1..100,
        onChange = setRepeats
    )
}

/**
 * A compact list row for a section: the block's title and a columns-and-rows line, which opens the
 * section when tapped, next to a delete button.
 */
@Composable
private fun SectionRow(
    section: PatternSection,
    project: KnittingProject,
    onOpen: () -> Unit,
    onDelete: () -> Unit
) {
    val theme = LocalYarnTheme.current
    val block = project.blocks.firstOrNull { it.id == section.blockID }
    // A section has no name of its own, so it shows its block's name, or the untitled label when no
    // block matches.
    val title = block?.name ?: stringResource(R.string.project_untitledSection)
    // A section whose block is missing shows 0 columns.
    val columns = block?.columns ?: 0

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(
            modifier = Modifier.weight(1f).clickable(onClick = onOpen),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(text = title, color = theme.ink, fontWeight = FontWeight.Medium, fontSize = 13.sp)
            Text(
                text = stringResource(R.string.project_columnsRows, columns, section.rowCount),
                color = theme.ink.copy(alpha = 0.6f),
                fontSize = 11.sp
            )
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = null, tint = theme.ink, modifier = Modifier.size(20.dp))
        }
    }
}

/** 添加花样弹层：选织片或新建织片。 */
@Composable
private fun PickBlockDialog(project: KnittingProject, onMessage: (String) -> Unit, onDone: () -> Unit) {
    // Tracks whether the nested new-chart dialog is shown on top of this one.
    var newOpen by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(R.string.pattern_addSection)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Results are reported as text messages: picking an existing block sends add:
                // followed by its id, and the dialog closes.
                val blocks = project.blocks
                if (blocks.isNotEmpty()) {
                    Text(stringResource(R.string.pattern_chooseBlock), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    // The list takes weight without fill, so it shrinks to its content but cannot
                    // push the new-block button past the 320 dp height cap.
                    Column(
                        modifier = Modifier.weight(1f, fill = false),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        blocks.forEach { block ->
                            OutlinedButton(onClick = { onMessage("add:${block.id}"); onDone() }) {
                                Text(block.name)
                            }
                        }
                    }
                } else {
                    Text(stringResource(R.string.pattern_noBlocksHint), color = LocalYarnTheme.current.ink.copy(alpha = 0.6f), fontSize = 12.sp)
                }
                OutlinedButton(onClick = { newOpen = true }) { Text(stringResource(R.string.pattern_newBlock)) }
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text(stringResource(R.string.common_cancel)) } }
    )

    if (newOpen) {
        // The name is required here, so a blank name cannot be confirmed. The trimmed name is sent
        // as new: followed by the name, and both dialogs close.
        BlockEditorDialog(
            title = stringResource(R.string.pickBlock_newTitle),
            initial = "",
            confirmLabel = stringResource(R.string.common_create),
            requireName = true,
            onConfirm = { name ->
                newOpen = false
                onMessage("new:${name.trim()}")
                onDone()
            },
            onDismiss = { newOpen = false }
        )
    }
}

/** 针型调色板：列出全部针型，点选即回调。 */
@Composable
private fun StitchPalette(
    onPick: (Stitch) -> Unit
) {
    val theme = LocalYarnTheme.current

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One label per Stitch enum entry, in declaration order. Each tap reports that stitch to
        // onPick.
        Stitch.entries.forEach { stitch ->
            Text(
                text = stitchLabel(stitch),
                color = theme.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .background(theme.pink.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                    .clickable { onPick(stitch) }
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            )
        }
    }
}

/**
 * 对齐的逐行审阅：把一行按等宽格展开。
 */
@Composable
fun AlignedRowReview(
    store: ProjectStore,
    block: ChartBlock,
    row: Int,
    column: Int?, // null = 整行
    onCell: (Int) -> Unit
) {
    // Draws a row as equal-width tappable slots across the available width. Slot numbers given to
    // onCell are 1-based.
    val theme = LocalYarnTheme.current
    // 整行时只展开到该行最后一个非空格
    val columnsSlots = if (column == null) {
        // For example, cells [x, x, empty, x, empty] give a last non-empty index of 3 and so 4
        // slots. A row of only empty cells gives -1 and a missing row gives 0, and both end with 1
        // slot.
        maxOf(1, (block.cells.getOrNull(row)?.indexOfLast { !it.empty } ?: 0) + 1)
    } else {
        block.columns
    }

    Text(
        stringResource(R.string.review_sourceStrip),
        color = theme.ink.copy(alpha = 0.7f),
        fontSize = 11.sp
    )

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val gapDp = 2
        // The width minus the 2 dp gaps is split evenly, with each slot at least 4 dp. For
        // example, 320 dp and 10 slots give (320 - 18) / 10 = 30.2, so 30 dp.
        val heightDp = maxOf(4, ((maxWidth.value - (columnsSlots - 1) * gapDp.toFloat()) / columnsSlots).toInt())
        val cellSize = heightDp.dp

        Row(horizontalArrangement = Arrangement.spacedBy(gapDp.dp)) {
            repeat(columnsSlots) { visualColumn ->
                val highlighted = column == null || visualColumn + 1 == column
                Box(
                    modifier = Modifier
                        .size(cellSize)
                        .background(
                            if (highlighted) theme.pink else theme.pink.copy(alpha = 0.3f),
                            RoundedCornerShape(2.dp)
                        )
                        .clickable { onCell(visualColumn + 1) }
                )
            }
        }
    }
}

// One aligned chart row: the matching slice of the corrected source image with the
// selected cell outlined, followed by the chart cells of that row.
@Composable
fun AlignedRowReview(
    block: ChartBlock,
    rowIndex: Int,
    visibleColumns: Int,
    selectedColumn: Int?,
    store: ProjectStore,
    theme: YarnTheme,
    onSelect: (Int) -> Unit,
) = BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
    // Lays the corrected image's strip for this row above a one-row ChartCanvas. Both use the same
    // cell side, so strip and cells line up column by column.
    val density = LocalDensity.current
    // Pixel width per visible column. For example, a 1080 px width and 40 columns give 27 px. The
    // cell side is capped at 38 px, so with 20 columns 54 px becomes 38. The horizontal scroll
    // holds anything that does not fit.
    val columnWidth = with(density) { maxWidth.toPx() } / visibleColumns.coerceAtLeast(1)
    val cellSide = columnWidth.coerceIn(0.001f, 38f)
    Column(
        Modifier.horizontalScroll(rememberScrollState()).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val stripBytes = remember(block.correctedFile) { block.correctedFile?.let(store::readImage) }
        val stripBitmap = remember(stripBytes) { stripBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
        if (stripBitmap != null && block.cells.isNotEmpty()) {
            // The image stores rows bottom-up, so the chart row is mirrored.
            val imageRow = block.cells.size - 1 - rowIndex
            // Each chart row gets an equal integer slice of the image height, at least 1 px. For
            // example, a 600 px image with 20 rows gives 30 px slices. The width keeps the share
            // of visibleColumns out of all columns.
            val stripHeight = (stripBitmap.height / block.cells.size).coerceAtLeast(1)
            val stripWidth = (stripBitmap.width.toDouble() * visibleColumns / block.columns).toInt().coerceAtLeast(1)
            // Cropping throws when the rectangle lies outside the bitmap, and also for 0 columns,
            // where the double division gives infinity and toInt gives Int.MAX_VALUE. The catch
            // turns those cases into null, and no strip is shown.
            val rowBitmap = remember(stripBitmap, rowIndex, visibleColumns, block.columns, block.cells.size) {
                try {
                    Bitmap.createBitmap(stripBitmap, 0, imageRow * stripHeight, stripWidth, stripHeight)
                } catch (e: Exception) {
                    null
                }
            }
            if (rowBitmap != null) {
                Box(contentAlignment = Alignment.TopStart) {
                    // The crop is stretched to visibleColumns cells by one cell, so its columns
                    // sit above the chart cells below.
                    Image(
                        rowBitmap.asImageBitmap(),
                        stringResource(R.string.review_sourceStrip),
                        Modifier.size(width = with(density) { (visibleColumns * cellSide).toDp() }, height = with(density) { cellSide.toDp() }),
                    )
                    // The outline is offset by selectedColumn times the cell side, so here the
                    // column is counted from 0.
                    selectedColumn?.let {
                        Box(
                            Modifier
                                .padding(start = with(density) { (it * cellSide).toDp() })
                                .size(with(density) { cellSide.toDp() })
                                .border(2.dp, theme.accent),
                        )
                    }
                }
            }
        }
        // The canvas gets a single-row grid of this row's first visibleColumns cells. A missing
        // row gives an empty row.
        val rowCells = block.cells.getOrNull(rowIndex)?.take(visibleColumns).orEmpty()
        val canvasGrid = listOf(rowCells)
        ChartCanvas(
            rows = canvasGrid,
            labels = emptyList(),
            activeIndex = 0,
            cellSize = cellSide,
            selectedCell = selectedColumn?.let { 0 to it },
            showLabels = false,
            onCell = remember(onSelect) { { _, column -> onSelect(column) } },
        )
    }
}

// Draws the source bitmap fitted into the canvas and outlines the chosen stitch cell on it.
@Composable
private fun SourceLocationCanvas(
    bitmap: Bitmap,
    block: ChartBlock,
    row: Int,
    column: Int,
    modifier: Modifier = Modifier
) {
    val theme = LocalYarnTheme.current
    Canvas(modifier = modifier) {
        // Fits the bitmap inside the canvas and centers it. For example, a 2000 x 1000 bitmap in a
        // 1000 x 260 canvas gets scale min(0.5, 0.26) = 0.26, is drawn 520 x 260, and is offset
        // 240 px horizontally and 0 px vertically.
        val scale = min(size.width / bitmap.width, size.height / bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = scale * bitmap.height
        val offsetX = (size.width - drawWidth) / 2f
        val offsetY = (size.height - drawHeight) / 2f
        drawImage(bitmap.asImageBitmap(), dstOffset = IntOffset(offsetX.toInt(), offsetY.toInt()), dstSize = IntSize(drawWidth.toInt(), drawHeight.toInt()))

        // The cell's normalized rectangle, with rows counted from the bottom of the image. For
        // example, with 20 rows, row 0 spans 0.95..1.0 vertically, and column 2 of 10 spans
        // 0.2..0.3.
        val columns = block.columns.coerceAtLeast(1).toDouble()
        val rows = block.cells.size.coerceAtLeast(1)
        val left = column / columns
        val right = (column + 1) / columns
        val top = (rows - row - 1) / rows.toDouble()
        val bottom = (rows - row) / rows.toDouble()
        // Corners measured for this row are used when present; otherwise the block's corners are
        // used.
        val rowCorners = block.sourceRowCorners?.getOrNull(row) ?: block.corners
        val polygon = Path()
        listOf(left to top, right to top, right to bottom, left to bottom).forEachIndexed { index, (x, y) ->
            // Per-row corners span a single row, so the vertical position becomes that row's top or bottom edge.
            val local = if (block.sourceRowCorners?.getOrNull(row) != null) {
                QuadProjection.map(x, if (y == top) 0.0 else 1.0, rowCorners)
            } else {
                QuadProjection.map(x, y, rowCorners)
            }
            // QuadProjection gives a position normalized to the image. Scaling it by the drawn
            // size and adding the centering offset turns it into canvas pixels.
            val pixel = Offset((offsetX + local.x * drawWidth).toFloat(), (offsetY + local.y * drawHeight).toFloat())
            if (index == 0) polygon.moveTo(pixel.x, pixel.y) else polygon.lineTo(pixel.x, pixel.y)
        }
        polygon.close()
        // The cell's mapped quadrilateral is closed and outlined with a 2-pixel stroke in a fixed
        // color.
        drawPath(polygon, Color(0xFFD32F2F), style = Stroke(width = 2f))
    }
}

// A dialog that asks for a chart's name, starting from initial. With requireName set the name is
// required, so confirm stays disabled while the field is blank.
@Composable
private fun BlockEditorDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    requireName: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The name is seeded from initial only once. Later changes to initial do not reset what was
    // typed, and the untrimmed text is passed to onConfirm.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, modifier = Modifier.fillMaxWidth()) },
        confirmButton = { TextButton(onClick = { onConfirm(name) }, enabled = !requireName || name.isNotBlank()) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } }
    )
}
