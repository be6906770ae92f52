/*
 * Models a knitting project as chart blocks of cells, sections that lay ranges of block rows end
 * to end with repeats, reading rules, and a progress counter with timing. addressOf maps an
 * overall 1-based row to a block row. chartRow, runs and balance build on that mapping, and
 * shapingIssues walks every row to check that stitch counts carry from one row to the next.
 * canConfirm gates isConfirmed, which gates every progress change. Drafts and copies reset or
 * duplicate the mutable state.
 */
package com.belrarel.maozhizhi.domain

import kotlin.math.abs
import kotlin.math.max

data class KnittingProject(
    val id: String = java.util.UUID.randomUUID().toString(),
    var schemaVersion: Int = 1,
    var name: String,
    var blocks: List<ChartBlock>,
    var sections: List<PatternSection>,
    var rules: ReadingRules = ReadingRules(),
    var revision: String = java.util.UUID.randomUUID().toString(),
    var confirmedRevision: String? = null,
    var completedRows: Int = 0,
    var previousCompletedRows: Int? = null,
    var threeRows: Boolean = true,
    var cellSize: Double = 30.0,
    var updatedAt: Double = nowReferenceSeconds(),
    var isSample: Boolean = false,
    var importNote: String? = null,
    var timing: TimingJournal? = null,
    var castOnStitches: Int? = null,
    var firstRowIsCastOn: Boolean? = null,
    var finishingNote: String? = null,
    var localReviewOnly: Boolean? = null,
) {
    /**
     * True when hasTechniques is set or any cell's stitch reports shaping.
     */
    val hasShaping: Boolean get() =
        hasTechniques || blocks.any { block -> block.cells.any { row -> row.any { it.stitch.isShaping } } }
    val usesExtendedChart: Boolean
        get() = rules.circular == true ||
            sections.any { it.restartStitches != null || it.startNote != null } ||
            hasShaping || castOnStitches != null || firstRowIsCastOn != null || finishingNote != null
    /**
     * A null localReviewOnly counts as false here.
     */
    val staysOnDevice: Boolean get() = localReviewOnly == true || usesExtendedChart
    /**
     * Zero when there are no sections, which makes currentRow null and clamps progress to 0.
     */
    val totalRows: Int get() = sections.sumOf { it.rowCount }
    /**
     * Only the first block is read; canConfirm requires every block to match this width.
     */
    val columns: Int get() = blocks.firstOrNull()?.columns ?: 0
    /**
     * With 96 rows and completedRows 5 this gives 6; it becomes null once all rows are done.
     */
    val currentRow: Int? get() = if (completedRows < totalRows) completedRows + 1 else null
    /**
     * A new revision string invalidates an earlier confirmation even if the content still passes
     * canConfirm.
     */
    val isConfirmed: Boolean get() = confirmedRevision == revision && canConfirm

    val canConfirm: Boolean get() =
        rules.confirmed && blocks.isNotEmpty() && sections.isNotEmpty() &&
        blocks.all { it.isConfirmed && it.columns == columns } &&
        totalRows in 1..20_000 && shapingIssues.isEmpty() && sections.all { section ->
            val block = blocks.firstOrNull { it.id == section.blockID }
            // Each section must reference an existing block, stay inside that block's rows and
            // repeat 1 to 100 times.
            block != null && section.firstRow >= 1 && section.lastRow >= section.firstRow &&
                section.lastRow <= block.cells.size && section.repeats in 1..100
        }

    /**
     * With techniques, counts come from runs, so direction and wrong-side inversion apply;
     * otherwise raw cell stitches are summed.
     */
    fun balance(row: Int): StitchBalance {
        if (hasTechniques) {
            val list = runs(row)
            return StitchBalance(list.sumOf { it.consumed }, list.sumOf { it.produced })
        }
        val list = chartRow(row)
        return StitchBalance(list.sumOf { it.stitch.consumed }, list.sumOf { it.stitch.produced })
    }

    val shapingIssues: List<Int> get() {
        if (!usesExtendedChart) return emptyList()
        // With no cast-on count and shaping present, expected starts null, so the first
        // non-cast-on row is flagged until a produced count sets it.
        var expected = castOnStitches ?: if (hasShaping) null else balance(1).consumed
        val issues = mutableListOf<Int>()
        // max keeps at least row 1 in the loop; with zero rows it has no runs and produces 0, so
        // row 1 is reported.
        for (row in 1..max(1, totalRows)) {
            val balance = balance(row)
            val address = addressOf(row)
            // Only the first row of a section's first repeat can reset the expected count to its
            // restartStitches.
            if (address?.rowInRepeat == 1 && address.repeatNumber == 1) {
                sections.getOrNull(address.sectionIndex)?.restartStitches?.let { expected = it }
            }
            val isCastOnRow = row == 1 && firstRowIsCastOn == true
            // A run passes only if it is resolved, its columns divide evenly by its operation
            // span, and custom or instruction-needing symbols have a non-blank row note.
            val supportsNewStitches = runs(row).all {
                !it.unresolved && it.columns.size % it.operationSpan == 0 &&
                    !((it.symbol?.requiresInstruction == true || it.symbol?.id?.startsWith("custom.") == true) &&
                        rowPlan(row)?.note.isNullOrBlank())
            }
            // A row producing nothing is an issue unless it is the last row and contains a bindOff
            // run.
            if (balance.produced == 0) {
                val canClose = row == totalRows && runs(row).any { it.symbol?.id == "bindOff" }
                if (!canClose) {
                    issues += row
                    expected = balance.produced + (rowPlan(row)?.heldAfter ?: 0)
                    continue
                }
            }
            // A cast-on row is judged by what it produces, and with no cast-on count it sets the
            // count. Other rows are judged by what they consume plus stitches held from before.
            val expectedMismatch = if (isCastOnRow) expected != null && balance.produced != expected
                else expected == null || balance.consumed + (rowPlan(row)?.heldBefore ?: 0) != expected
            // Unresolved techniques, or symbols lacking an instruction note, cannot be checked
            // unless the row is a plain cast-on row.
            val unsupportedStitches = (!isCastOnRow || hasTechniques) && !supportsNewStitches
            if (expectedMismatch || unsupportedStitches) issues += row
            // Held live columns carry over into the next row's expected count.
            expected = balance.produced +
                (rowPlan(row)?.heldAfter ?: 0)
        }
        // Row numbers are 1-based and in ascending order.
        return issues
    }

    fun addressOf(row: Int): RowAddress? {
        if (row !in 1..totalRows) return null
        // remaining is a 0-based offset that is reduced by each earlier section's row count until
        // it lands inside a section.
        var remaining = row - 1
        sections.forEachIndexed { index, section ->
            val length = section.lastRow - section.firstRow + 1
            // A malformed section before the target row makes the whole lookup return null.
            if (length <= 0 || section.repeats <= 0) return null
            if (remaining < section.rowCount) {
                val blockIndex = blocks.indexOfFirst { it.id == section.blockID }
                if (blockIndex < 0) return null
                val block = blocks[blockIndex]
                if (section.firstRow < 1 || section.lastRow > block.cells.size) return null
                // With length 4 and remaining 6, repeatRow is 2, giving repeat 2, row 3 of the
                // repeat, and source row firstRow+1.
                val repeatRow = remaining % length
                return RowAddress(blockIndex, section.firstRow - 1 + repeatRow, index, remaining / length + 1, repeatRow + 1)
            }
            remaining -= section.rowCount
        }
        return null
    }

    /**
     * A row plan wins. Circular work keeps every row on the first row's side, while flat work
     * flips on even rows.
     */
    fun rightSide(row: Int): Boolean = rowPlan(row)?.rightSide
        ?: if (rules.circular == true || row % 2 == 1) rules.firstRowRightSide else !rules.firstRowRightSide

    fun rightToLeft(row: Int): Boolean = rowPlan(row)?.rightToLeft
        ?: if (rules.circular == true || row % 2 == 1) rules.firstRowRightToLeft else !rules.firstRowRightToLeft

    fun chartRow(row: Int): List<Cell> {
        val address = addressOf(row) ?: return emptyList()
        // Out-of-range rows yield an empty list, so balance and runs treat them as zero stitches.
        return blocks.getOrNull(address.blockIndex)?.cells?.getOrNull(address.sourceRow) ?: emptyList()
    }

    /**
     * Cells are walked in knitting order, empty cells are skipped, and neighbouring columns with
     * identical stitch, symbol and yarn are merged into runs.
     */
    fun runs(row: Int): List<StitchRun> {
        val cells = chartRow(row)
        val order = if (rightToLeft(row)) cells.indices.reversed() else cells.indices
        val result = mutableListOf<StitchRun>()
        order.forEach { column ->
            val cell = cells[column]
            if (cell.empty) return@forEach
            // In front-view charts, wrong-side rows use the reversed symbol and inverted stitch.
            val reverseSymbol = rules.frontView && !rightSide(row)
            val symbol = if (reverseSymbol) cell.symbol?.reversed else cell.symbol
            // Symbol cells use Stitch.UNKNOWN, so the symbol carries their meaning.
            val stitch = if (cell.symbol != null) Stitch.UNKNOWN else if (reverseSymbol) cell.stitch.inverse else cell.stitch
            val span = symbol?.span ?: stitch.cableWidth
            val previous = result.lastOrNull()
            val previousColumn = previous?.columns?.lastOrNull()
            // Columns merge only when adjacent in either direction and the run is still shorter
            // than its span. With span 4, a fifth matching column starts a new run.
            if (previous != null && previous.stitch == stitch && previous.symbol == symbol &&
                abs((previousColumn ?: column) - column) == 1 && previous.yarnColor == cell.yarnColor &&
                previous.backYarnColor == cell.backYarnColor && previous.yarnName == cell.yarnName &&
                (span == null || span == 1 || previous.columns.size < span)
            ) {
                result[result.lastIndex] = previous.copy(columns = previous.columns + column)
            } else {
                result += StitchRun(stitch, listOf(column), symbol, cell.yarnColor, cell.backYarnColor, cell.yarnName)
            }
        }
        return result
    }

    /**
     * Only +1 and -1 count as advance or retreat; any other delta is logged as a correction.
     */
    fun step(delta: Int, dateMillis: Long = System.currentTimeMillis(), uptime: Double = 0.0) {
        changeProgress(
            completedRows + delta,
            when (delta) { 1 -> TimingKind.ADVANCE; -1 -> TimingKind.RETREAT; else -> TimingKind.CORRECTION },
            dateMillis,
            uptime,
        )
    }

    fun setProgress(value: Int, dateMillis: Long = System.currentTimeMillis(), uptime: Double = 0.0) =
        changeProgress(value, TimingKind.CORRECTION, dateMillis, uptime)

    private fun changeProgress(value: Int, kind: TimingKind, dateMillis: Long, uptime: Double) {
        // Unconfirmed projects ignore progress changes. Values are clamped, so setting 120 on 96
        // rows stores 96.
        if (!isConfirmed) return
        val clamped = value.coerceIn(0, totalRows)
        if (clamped == completedRows) return
        // Timing is logged before the counters change and while completedRows still holds the old
        // value.
        logTiming(clamped, kind, dateMillis, uptime)
        previousCompletedRows = completedRows
        completedRows = clamped
        updatedAt = referenceSeconds(dateMillis)
    }

    /**
     * Only one level of undo exists, because previousCompletedRows is cleared after use. Unlike
     * changeProgress, this path neither checks confirmation nor clamps.
     */
    fun undoProgress(dateMillis: Long = System.currentTimeMillis(), uptime: Double = 0.0) {
        val previous = previousCompletedRows ?: return
        logTiming(previous, TimingKind.UNDO, dateMillis, uptime); completedRows = previous; previousCompletedRows = null; updatedAt = referenceSeconds(dateMillis)
    }

    /**
     * The row being knitted keeps an open timing anchor until the next count. When the screen
     * stops, that open draft is closed with a pause at the current row, so time spent away is never
     * measured as knitting. Returns true only when something was logged and needs saving.
     */
    fun flushProgressDraft(uptime: Double, dateMillis: Long = System.currentTimeMillis()): Boolean {
        if (timing?.anchor == null) return false
        timingSession(false, dateMillis, uptime)
        return true
    }

    /**
     * The draft gets a new id and revision, loses confirmation, progress and timing, then is
     * deep-copied so it shares no blocks with this project.
     */
    fun newDraft(): KnittingProject = copy(
        id = java.util.UUID.randomUUID().toString(),
        rules = rules.copy(confirmed = false),
        revision = java.util.UUID.randomUUID().toString(),
        confirmedRevision = null,
        completedRows = 0,
        previousCompletedRows = null,
        timing = null,
    ).deepCopy()

    /**
     * copy alone would share the lists and nested objects, so blocks, sections, rules and timing
     * are each duplicated.
     */
    fun deepCopy(): KnittingProject = copy(
        blocks = blocks.map(ChartBlock::deepCopy),
        sections = sections.map(PatternSection::copy),
        rules = rules.copy(),
        timing = timing?.deepCopy(),
    )

    companion object {
        // Timestamps are seconds counted from this offset past the Unix epoch, so 978,307,200,000
        // ms maps to 0.0.
        const val REFERENCE_EPOCH_SECONDS = 978_307_200.0
        fun nowReferenceSeconds(): Double = referenceSeconds(System.currentTimeMillis())
        fun referenceSeconds(millis: Long): Double = millis / 1000.0 - REFERENCE_EPOCH_SECONDS
        // Inverse of referenceSeconds, truncating any fractional millisecond.
        fun millis(referenceSeconds: Double): Long = ((referenceSeconds + REFERENCE_EPOCH_SECONDS) * 1000).toLong()

        fun sample(name: String): KnittingProject {
            // Builds a 24×29 grid. Three edge columns on each side are purl on even 0-based rows,
            // and the interior has purl where |column−14|+|row−11| equals 10, forming a diamond
            // outline.
            val rows = (0 until 24).map { row ->
                (0 until 29).map { column ->
                    val edge = column < 3 || column > 25
                    val diagonal = abs(column - 14) + abs((row % 24) - 11) == 10
                    Cell(if (if (edge) row % 2 == 0 else diagonal) Stitch.PURL else Stitch.KNIT, reviewed = true)
                }
            }
            val block = ChartBlock(name = name, cells = rows)
            return KnittingProject(
                name = name,
                blocks = listOf(block),
                sections = listOf(PatternSection(blockID = block.id, firstRow = 1, lastRow = 24, repeats = 4)),
            ).let { it.copy(rules = it.rules.copy(confirmed = true), confirmedRevision = it.revision, isSample = true) }
        }
    }
}
