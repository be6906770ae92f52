package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.ChartBlock
import com.belrarel.maozhizhi.domain.ChartRowPlan
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.unresolved

@Composable
fun ReviewScreen(store: ProjectStore, tip: String, onBack: () -> Unit) {
    var project by remember { mutableStateOf(store.load()) }
    // Nothing is drawn beyond the message while the store has no project.
    if (project == null) { EmptyState("没有可核对的活动项目", Modifier.statusBarsPadding().navigationBarsPadding()); return }
    val undoStack = remember { mutableStateOf<List<KnittingProject>>(emptyList()) }
    val redoStack = remember { mutableStateOf<List<KnittingProject>>(emptyList()) }
    val p = project!!
    // These four are keyed on p.id, so loading a different project resets the selection to the
    // first block, row and column. The flags below are not keyed and carry over.
    val blockIndex = remember(p.id) { mutableIntStateOf(0) }
    val rowIndex = remember(p.id) { mutableIntStateOf(0) }
    val columnIndex = remember(p.id) { mutableIntStateOf(0) }
    val cursorColumnIndex = remember(p.id) { mutableIntStateOf(0) }
    var editingSpan by remember { mutableStateOf(false) }
    var spanStartColumnIndex by remember { mutableIntStateOf(0) }
    var showStitchSheet by remember { mutableStateOf(false) }
    var isSelectingSymbol by remember { mutableStateOf(false) }
    var symbolQuery by remember { mutableStateOf("") }
    var showPrintTextEditor by remember { mutableStateOf(false) }
    var printedTextDataStale by remember { mutableStateOf(false) }
    var printedTextDataError by remember { mutableStateOf<String?>(null) }
    var showSaveErrorReminder by remember { mutableStateOf(false) }
    // Mutates a deep copy of p, so a failed save leaves the shown project untouched. Only a
    // successful save pushes the pre-edit snapshot onto undo and clears redo. The screen shows the
    // change only after project is reloaded from the store.
    fun saveProjectEdit(transform: (KnittingProject) -> Unit): Boolean {
        val updated = p.deepCopy()
        transform(updated)
        // Any edit drops the confirmed revision.
        updated.confirmedRevision = null
        updated.updatedAt = KnittingProject.nowReferenceSeconds()
        val saved = store.save(updated)
        if (saved) {
            // Keeps the newest 50 snapshots. Pushing a 51st drops the oldest.
            undoStack.value = (undoStack.value + p).takeLast(50)
            redoStack.value = emptyList()
        }
        return saved
    }
    // Only the block index is clamped to the restored project. Row and column reset to 0 because
    // the restored chart may be smaller. With no blocks the range collapses to 0..0.
    fun clampSelection(restoredProject: KnittingProject) {
        blockIndex.intValue = blockIndex.intValue.coerceIn(0, (restoredProject.blocks.size - 1).coerceAtLeast(0))
        rowIndex.intValue = 0; columnIndex.intValue = 0; cursorColumnIndex.intValue = columnIndex.intValue
    }
    fun undoProjectEdit() {
        // Expects a non-empty undo stack, because List.last() throws on an empty list. The current
        // project moves onto redo.
        val previous = undoStack.value.last()
        redoStack.value = (redoStack.value + p).takeLast(50)
        undoStack.value = undoStack.value.dropLast(1)
        store.save(previous); clampSelection(previous)
    }
    fun redoProjectEdit() {
        // Expects a non-empty redo stack. The current project moves back onto undo, again capped
        // at 50.
        val next = redoStack.value.last()
        undoStack.value = (undoStack.value + p).takeLast(50)
        redoStack.value = redoStack.value.dropLast(1)
        store.save(next); clampSelection(next)
    }
    // Keeps the block index inside the current project's blocks. With 3 blocks a stored index of 5
    // reads block 2.
    val bi = blockIndex.intValue.coerceIn(0, (p.blocks.size - 1).coerceAtLeast(0))
    val block = p.blocks[bi]
    // The source drawing sits directly under the toolbar.
    val sourceArea: @Composable ColumnScope.() -> Unit = { WovenImageArea(store, p, bi, rowIndex, Modifier.fillMaxWidth().weight(1f)) }

    val current = p.blocks[bi].cells[rowIndex.intValue][columnIndex.intValue]
    val theme = LocalYarnTheme.current

    Column(Modifier.fillMaxSize().background(theme.cream).statusBarsPadding().navigationBarsPadding()) {
        ReviewToolbar(
            onUndo = ::undoProjectEdit,
            onRedo = ::redoProjectEdit,
            onBack = onBack
        )

        // Non-chart blocks and charts without rows show only a message. The dialogs below still
        // render.
        if (block.type != BlockType.CHART || block.cells.isEmpty()) {
            Column(Modifier.padding(12.dp).fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyState("${block.name} 是${block.type.zh}，不在普通矩阵核对中编辑")
            }
            return@Column
        }

        sourceArea()

        // Held between 0 and the current column so the span never runs backwards. For example, a
        // stored start of 4 with column 2 gives 2.
        val spanStart = if (editingSpan) spanStartColumnIndex.coerceIn(0, columnIndex.intValue) else columnIndex.intValue
        val reviewAnnotationDetails = p.blockAnnotations[bi]
            ?.takeIf { it.reviewerActions.isNotEmpty() }
            ?.let {
                mapOf(ChartAnnotationType.REVIEWER_ACTION to listOf(it.reviewerActions))
            }
            ?: emptyMap()
        ChartGrid(
            p,
            bi,
            rowIndex,
            columnIndex,
            printedReferenceMode = true,
            selectedSpan = if (editingSpan) spanStart..columnIndex.intValue else null,
            annotations = p.annotationCountsAt(bi),
            annotationDetails = reviewAnnotationDetails,
            modifier = Modifier.weight(1f)
        )

        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                // The label is stored cut to 10 characters. Reloading makes the field show the
                // stored value.
                OutlinedTextField(value = p.blocks[bi].label, onValueChange = { v -> saveProjectEdit { it.blocks[bi].label = v.take(10) }; project = store.load() }, modifier = Modifier.weight(1f), singleLine = true, label = { Text("区块标签") })
                SideButton("纸面文字") { showPrintTextEditor = true }
            }
            // Row stepping around the focused row.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = { rowIndex.intValue = (rowIndex.intValue - 1).coerceAtLeast(0) },
                    enabled = rowIndex.intValue > 0
                ) { Text("上一行") }
                Text(
                    "第 ${rowIndex.intValue + 1} / ${block.cells.size} 行",
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(
                    onClick = { rowIndex.intValue = (rowIndex.intValue + 1).coerceAtMost(block.cells.size - 1) },
                    enabled = rowIndex.intValue < block.cells.size - 1
                ) { Text("下一行") }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Input with any non-digit is not saved. All-digit input too large for Int falls
                // back to 1, and 0 is raised to 1.
                OutlinedTextField(value = p.blocks[bi].firstPrintedRow.toString(), onValueChange = { v ->
                    if (v.all { it.isDigit() }) saveProjectEdit { it.blocks[bi].firstPrintedRow = (v.toIntOrNull() ?: 1).coerceAtLeast(1) }
                    project = store.load()
                }, modifier = Modifier.width(130.dp), singleLine = true, label = { Text("图上首行") })
                // rowIndex is 0-based and firstPrintedRow is 1-based, so row index 4 stores 5.
                TextButton({ saveProjectEdit { it.blocks[bi].firstPrintedRow = rowIndex.intValue + 1 }; project = store.load() }) { Text("此行为图上首行") }
                TextButton({ saveProjectEdit { it.blocks[bi].firstPrintedRow = 1 }; project = store.load() }) { Text("恢复纸面序号") }
            }
            // Current column and selected width.
            val selectedWidth = if (editingSpan) columnIndex.intValue - spanStart + 1 else current.stitchWidth
            Text(
                "当前符号列：${columnIndex.intValue + 1} / ${block.columns}   宽度：$selectedWidth   右移仅切换列，不向图表添加 STOP",
                color = theme.mutedText
            )
            // Column cursor and span controls.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val items = listOf("左移", "右移", "宽度减少", "宽度增加")
                items.forEach { command ->
                    SideButton(
                        command,
                        enabled = when (command) {
                            "左移" -> !editingSpan && columnIndex.intValue > 0
                            "右移" -> !editingSpan && columnIndex.intValue < block.columns - 1
                            "宽度减少", "宽度增加" -> true
                            else -> true
                        }
                    ) {
                        when (command) {
                            "左移" -> {
                                cursorColumnIndex.intValue = (columnIndex.intValue - 1).coerceAtLeast(0)
                                columnIndex.intValue = cursorColumnIndex.intValue
                            }
                            "右移" -> {
                                cursorColumnIndex.intValue = (columnIndex.intValue + 1).coerceAtMost(block.columns - 1)
                                columnIndex.intValue = cursorColumnIndex.intValue
                            }
                            "宽度减少" -> {
                                // Inside a span the cursor shrinks back toward the span start.
                                if (editingSpan) {
                                    cursorColumnIndex.intValue = (cursorColumnIndex.intValue - 1).coerceAtLeast(spanStart)
                                    columnIndex.intValue = cursorColumnIndex.intValue
                                } else {
                                    // Outside a span this steps left by stitchWidth − 1, at least
                                    // 1, and never below 0. Width 3 at column 5 gives 3, and width
                                    // 1 gives 4.
                                    columnIndex.intValue = (columnIndex.intValue - (current.stitchWidth - 1).coerceAtLeast(1)).coerceAtLeast(0)
                                }
                            }
                            "宽度增加" -> {
                                // Starts a span on the current column and grows it rightward,
                                // clamped to the chart edge.
                                val start = if (editingSpan) spanStart else columnIndex.intValue
                                spanStartColumnIndex = start
                                editingSpan = true
                                // The cursor advances one column per press, held at block.columns
                                // − 1. With 8 columns a cursor at 7 stays at 7.
                                cursorColumnIndex.intValue = if (editingSpan) {
                                    (cursorColumnIndex.intValue + 1).coerceAtMost(block.columns - 1)
                                } else {
                                    columnIndex.intValue
                                }
                                columnIndex.intValue = cursorColumnIndex.intValue
                            }
                        }
                    }
                }
            }
            // Verification commands; the jump commands need remaining issues.
            val issues = p.remainingIssues(bi)
            Column(Modifier.horizontalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Marks every cell of the row reviewed, then advances one row. On the last row
                    // it stays put.
                    SideButton("本行已核对") {
                        saveProjectEdit { next ->
                            for (cell in next.blocks[blockIndex.intValue].cells[rowIndex.intValue]) {
                                cell.reviewed = true
                            }
                        }
                        if (rowIndex.intValue < block.cells.size - 1) {
                            rowIndex.intValue = rowIndex.intValue + 1
                        }
                    }
                    verificationCommands.forEach { command ->
                        SideButton(
                            text = command.label,
                            enabled = (!command.opensStitchList || !editingSpan) &&
                                (command.action !in setOf(VerificationAction.RETURN_FIRST_CONFLICT, VerificationAction.JUMP_NEXT_UNRESOLVED) || issues.isNotEmpty())
                        ) {
                            when (command.action) {
                                VerificationAction.VERBAL -> showStitchSheet = true
                                VerificationAction.CLEAR_LEFT, VerificationAction.CLEAR_RIGHT,
                                VerificationAction.CREATE_EMPTY_CELL, VerificationAction.UNKNOWN,
                                VerificationAction.UNVERIFIED, VerificationAction.AMBIGUOUS,
                                VerificationAction.UNREADABLE -> {
                                    val transform: KnittingProject.() -> Unit = when (command.action) {
                                        VerificationAction.CLEAR_LEFT -> { { clearLeftSlant(bi, rowIndex.intValue, columnIndex.intValue) } }
                                        VerificationAction.CLEAR_RIGHT -> { { clearRightSlant(bi, rowIndex.intValue, columnIndex.intValue) } }
                                        VerificationAction.CREATE_EMPTY_CELL -> { { createEmptyCell(bi, rowIndex.intValue, columnIndex.intValue) } }
                                        else -> { { setReview(bi, rowIndex.intValue, columnIndex.intValue, command.action.verificationStatus!!) } }
                                    }
                                    saveProjectEdit(transform)
                                    project = store.load()
                                }
                                VerificationAction.CONFLICT_MARKER -> {
                                    saveProjectEdit { it.addConflictMarker(bi, rowIndex.intValue, columnIndex.intValue) }
                                    project = store.load()
                                }
                                VerificationAction.RETURN_FIRST_CONFLICT -> {
                                    // Goes to the first remaining issue and moves the span cursor
                                    // with it.
                                    issues.firstOrNull()?.let { (row, column) ->
                                        rowIndex.intValue = row
                                        columnIndex.intValue = column
                                        cursorColumnIndex.intValue = column
                                    }
                                }
                                VerificationAction.JUMP_NEXT_UNRESOLVED -> {
                                    // Searches from the cell after the current one and wraps to
                                    // the top.
                                    nextIssue(block, rowIndex.intValue, columnIndex.intValue)?.let { (row, column) ->
                                        rowIndex.intValue = row
                                        columnIndex.intValue = column
                                        cursorColumnIndex.intValue = column
                                    }
                                }
                            }
                        }
                    }
                }
                Text("未核对 ${issues.size} 项；存在空格或未解决冲突时不会写完 sheet。", color = theme.mutedText)
            }
        }
    }

    ReviewDialogs(
        store,
        p,
        block,
        bi,
        rowIndex,
        columnIndex,
        cursorColumnIndex,
        editingSpan,
        spanStartColumnIndex,
        undoStack,
        redoStack,
        showStitchSheet,
        isSelectingSymbol,
        symbolQuery,
        showPrintTextEditor,
        printedTextDataStale,
        printedTextDataError,
        showSaveErrorReminder,
        onStitchSelected = { stitch ->
            saveProjectEdit { next ->
                for (column in columnIndex.intValue..cursorColumnIndex.intValue) {
                    val cell = next.blocks[blockIndex.intValue].cells[rowIndex.intValue][column]
                    cell.symbol = null
                    cell.stitch = stitch
                    cell.reviewed = false
                }
            }
        },
        onSymbolSelected = { symbol ->
            saveProjectEdit { next ->
                val end = minOf(block.columns - 1, maxOf(cursorColumnIndex.intValue, columnIndex.intValue + symbol.span - 1))
                // Custom symbols also append their description to the row note.
                if (symbol.id.startsWith("custom.")) {
                    // Creates one empty plan per row the first time any row needs a plan.
                    val plans = (next.blocks[blockIndex.intValue].rowPlans ?: List(block.cells.size) { ChartRowPlan() }).toMutableList()
                    val plan = plans[rowIndex.intValue]
                    // Appends after a newline even when the note was null, and caps the note at
                    // 4000 characters.
                    plans[rowIndex.intValue] = plan.copy(note = ((plan.note ?: "") + "\n" + symbol.detailZh).take(4000))
                    next.blocks[blockIndex.intValue].rowPlans = plans
                }
                for (column in columnIndex.intValue..end) {
                    val cell = next.blocks[blockIndex.intValue].cells[rowIndex.intValue][column]
                    cell.stitch = Stitch.UNKNOWN
                    cell.symbol = symbol
                    cell.reviewed = false
                }
            }
        },
        onRowPlanChanged = { plan ->
            saveProjectEdit { next ->
                val plans = (next.blocks[blockIndex.intValue].rowPlans ?: List(block.cells.size) { ChartRowPlan() }).toMutableList()
                plans[rowIndex.intValue] = plan
                next.blocks[blockIndex.intValue].rowPlans = plans
            }
        }
    )

}

// Scans forward from the given cell, wrapping around the block, for the next
// unreviewed or unresolved cell.
private fun nextIssue(block: ChartBlock, row: Int, column: Int): Pair<Int, Int>? {
    val columns = block.columns
    // Returns null before the division and modulo by columns, which would fail on zero.
    if (columns <= 0 || block.cells.isEmpty()) return null
    val total = block.cells.size * columns
    val start = row * columns + column
    // Steps run from 1 to total, so the starting cell is checked last. For example, 4 rows × 5
    // columns gives total 20, and from (3,4) the start is 19, so step 1 wraps to index 0, which is
    // (0,0).
    for (step in 1..total) {
        val index = (start + step) % total
        val issueRow = index / columns
        val issueColumn = index % columns
        val cell = block.cells[issueRow][issueColumn]
        if (!cell.reviewed || cell.unresolved) {
            return issueRow to issueColumn
        }
    }
    return null
}

@Composable
private fun HorizontalRule() {
    val theme = LocalYarnTheme.current
    // A 1 dp divider in the theme pink at 60% opacity.
    Box(Modifier.fillMaxWidth().height(1.dp).background(theme.pink.copy(alpha = 0.6f)))
}
