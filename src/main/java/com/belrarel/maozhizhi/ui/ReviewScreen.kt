package com.belrarel.maozhizhi.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.ChartRowPlan
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.PatternSection
import com.belrarel.maozhizhi.domain.hasTechniques
import com.belrarel.maozhizhi.domain.unresolved
import kotlin.math.max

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
    // If the project id is not in the store's list, the screen draws nothing rather than showing
    // an empty form.
    val current = projects.firstOrNull { it.id == projectId } ?: return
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
    // Undo and redo keep whole project snapshots. They are remembered only while this screen is in
    // composition, so the history is lost once it leaves.
    var undoStack by remember { mutableStateOf(emptyList<KnittingProject>()) }
    var redoStack by remember { mutableStateOf(emptyList<KnittingProject>()) }

    // Applies a change to a copy of the project, saves it and records the undo history.
    fun edit(change: (KnittingProject) -> Unit) {
        // The change is applied to a copy, and current stays the pre-edit snapshot that goes onto
        // the undo stack.
        val next = current.copy()
        change(next)
        // History changes only when the save succeeds. A failed save leaves both stacks as they
        // were.
        if (store.save(next)) {
            undoStack = undoStack + current
            // A new edit starts a fresh branch, so anything that could be redone is dropped.
            redoStack = emptyList()
        }
    }

    // max(0, size - 1) keeps the range valid when there are no blocks, because coerceIn(0, -1)
    // would throw. The getOrNull below then returns null and the screen draws nothing.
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
                        // Undo saves the last snapshot and moves the displayed state onto the redo
                        // stack, so redo can return to it.
                        val previous = undoStack.lastOrNull()
                        if (previous != null && store.save(previous)) {
                            undoStack = undoStack.dropLast(1)
                            redoStack = redoStack + current
                            // The block is clamped against the restored snapshot, not current,
                            // because the restored project may have fewer blocks. Row and column
                            // reset because its chart sizes may differ.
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
                        // This mirrors undo: the restored state comes off the redo stack and the
                        // displayed state goes back onto undo.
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
                OutlinedTextField(
                    value = current.name,
                    onValueChange = { name ->
                        edit { it.name = name }
                    },
                    label = { Text(stringResource(R.string.library_title)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Switching blocks resets the cursor so it never points past the new chart's rows
                // or columns.
                BlockPicker(current, block) {
                    block = it
                    row = 0
                    column = 0
                    endColumn = 0
                }
                // The printed start number is limited to 0..10000.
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
                        // Only digits are kept, up to five of them, so the value is at most 99999
                        // and toIntOrNull never overflows. Empty input gives null, and the jump
                        // does nothing.
                        OutlinedTextField(
                            value = shapingAddress,
                            onValueChange = { shapingAddress = it.filter(Char::isDigit).take(5) },
                            label = { Text(stringResource(R.string.shaping_jump)) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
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
                // The label uses printed numbering, while row itself is a 0-based index. For
                // example, with firstPrintedRow 1 and 30 rows, index 0 shows as row 1 of 30.
                StepperRow(
                    stringResource(
                        R.string.review_row,
                        chart.firstPrintedRow + row,
                        chart.firstPrintedRow + chart.cells.size - 1,
                    ),
                    row,
                    0..max(0, chart.cells.size - 1),
                ) { row = it }
                // The original-image toggle appears only when a corrected file exists.
                if (chart.correctedFile != null) {
                    Text(
                        stringResource(R.string.review_original),
                        color = theme.accent,
                        fontSize = 13.sp,
                        modifier = Modifier.clickable { sourceOpen = !sourceOpen }.padding(vertical = 4.dp),
                    )
                    if (sourceOpen) {
                        // Keyed on the file, so the image is read once per file and not on every
                        // recomposition. The bitmap is decoded again only when the bytes change.
                        // Undecodable data gives a null bitmap, and nothing is drawn.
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
                // Touching a cell collapses the selection to that single column.
                AlignedRowReview(store, chart, row, column) { touched ->
                    column = touched
                    endColumn = touched
                }
                StepperRow(
                    stringResource(R.string.review_column, column + 1),
                    column,
                    0..max(0, chart.columns - 1),
                ) {
                    // Moving the start column also moves the end, so the range never begins after
                    // it ends.
                    column = it
                    endColumn = it
                }
                // The range's lower bound is column, so endColumn is always at least column.
                // max(column, ...) keeps the range non-empty.
                StepperRow(
                    stringResource(R.string.review_range, column + 1, endColumn + 1),
                    endColumn,
                    column..max(column, chart.columns - 1),
                ) { endColumn = it }
                TextButton(onClick = { yarnPicker = true }) {
                    Text(stringResource(R.string.yarn_shared))
                }
                if (yarnPicker) {
                    // The dialog opens with the first selected cell's yarn. The chosen yarn is
                    // applied to every column in the range.
                    YarnAssignmentDialog(
                        chart.cells[row][column],
                        { yarnColor, backYarnColor, yarnName ->
                            edit { next ->
                                for (index in column..endColumn) {
                                    val cell = next.blocks[block].cells[row][index]
                                    cell.yarnColor = yarnColor
                                    cell.backYarnColor = backYarnColor
                                    cell.yarnName = yarnName
                                    // Edited cells lose their reviewed mark, so they must be
                                    // confirmed again.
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
                            // The end of the range is capped at the chart's last column.
                            for (index in column..minOf(endColumn, chart.columns - 1)) {
                                cells[index].technique = symbol
                                cells[index].reviewed = false
                            }
                        }
                    }) { techniquePicker = false }
                }
                if (current.hasTechniques) {
                    Text(stringResource(R.string.technique_countCheckOnly), fontSize = 12.sp)
                    // A row with no plan edits a blank ChartRowPlan.
                    RowPlanEditor(chart.rowPlans?.getOrNull(row) ?: ChartRowPlan()) { plan ->
                        edit { next ->
                            val target = next.blocks[block]
                            // With no plans yet, one blank plan is made per row before the current
                            // row's plan is replaced. For example, a 30-row chart gets 30 plans
                            // and only index row is set.
                            val plans = (target.rowPlans ?: List(chart.cells.size) { ChartRowPlan() }).toMutableList()
                            plans[row] = plan
                            target.rowPlans = plans
                        }
                    }
                }
                StitchPalette { stitch ->
                    edit { next ->
                        val cells = next.blocks[block].cells[row]
                        for (index in column..endColumn) {
                            cells[index].stitch = stitch
                            cells[index].reviewed = false
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(
                        onClick = {
                            edit { next -> next.blocks[block].cells[row].forEach { it.reviewed = true } }
                            row = (row + 1).coerceAtMost(max(0, chart.cells.size - 1))
                        },
                        enabled = chart.cells[row].none { it.unresolved },
                    ) {
                        Text(stringResource(R.string.review_confirmRow), color = theme.accent)
                    }
                    TextButton(
                        onClick = {
                            val nextRow = (row + 1 until chart.cells.size).firstOrNull { index ->
                                chart.cells[index].any { !it.reviewed }
                            }
                            if (nextRow != null) {
                                // This is never -1, because nextRow was chosen for having an
                                // unreviewed cell.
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
                    color = theme.ink.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                )
                HorizontalRule()
                Text(stringResource(R.string.rules_title), color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (current.hasShaping) {
                    // When no cast-on count is set, 5 is shown but not saved until the stepper is
                    // used. The limit is 2000 with techniques and 240 without.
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
                    Text(
                        if (current.shapingIssues.isEmpty()) stringResource(R.string.shaping_valid)
                        else stringResource(R.string.shaping_issues, current.shapingIssues.joinToString(", ")),
                        color = if (current.shapingIssues.isEmpty()) theme.ink else theme.accent,
                        fontSize = 12.sp,
                    )
                    if (current.hasTechniques) TechniqueLegend(current) else StitchLegend()
                }
                Text(stringResource(R.string.rules_legend), color = theme.ink.copy(alpha = 0.75f), fontSize = 13.sp)
                ToggleRow(stringResource(R.string.rules_circular), current.rules.circular == true) { value ->
                    edit {
                        // Changing any rule clears rules.confirmed, so the rules must be confirmed
                        // again. Only the confirm toggle itself leaves the flag set.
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
                ToggleRow(stringResource(R.string.rules_confirm), current.rules.confirmed) { value ->
                    edit { it.rules.confirmed = value }
                }
                HorizontalRule()
                Text(stringResource(R.string.sections_title), color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.sections_note), color = theme.ink.copy(alpha = 0.65f), fontSize = 12.sp)
                current.sections.forEachIndexed { index, section ->
                    SectionEditor(current, index, section) { action ->
                        edit { next -> action(next, index) }
                    }
                }
                TextButton(
                    onClick = {
                        edit { next ->
                            next.sections = next.sections + PatternSection(
                                blockId = chart.id,
                                startRow = 1,
                                endRow = chart.cells.size,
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
                Text(
                    stringResource(
                        R.string.review_summary,
                        current.blocks.sumOf { it.unknownCount },
                        current.blocks.sumOf { it.uncheckedCount },
                    ),
                    color = theme.accent,
                    fontSize = 14.sp,
                )
                // Preview is disabled while the sections add up to no rows.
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
                    color = theme.pink,
                ) {
                    // This writes directly onto current instead of going through edit, so starting
                    // is not added to the undo history. Knitting starts only if the save succeeds.
                    current.confirmedRevision = current.revision
                    if (store.save(current)) {
                        onStart()
                    }
                }
                // The note explains why the start button is disabled.
                if (!current.canConfirm) Text(
                    stringResource(R.string.review_blocked),
                    color = theme.ink.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(24.dp))
        }
    }
}
