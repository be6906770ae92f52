package com.belrarel.maozhizhi.domain

/**
 * Appends the recognized block with a single covering section when [replacingID] is null;
 * otherwise replaces that block, keeping its id and first printed row, and clamps the rows of
 * its sections to the new block height.
 */
public fun KnittingProject.replaceRecognizedBlock(
    replacingID: String?,
    recognized: ChartBlock,
) {
    require(recognized.isValid)
    val index = blocks.indexOfFirst { it.id == replacingID }
    when {
        replacingID == null -> {
            blocks = blocks + recognized
            sections = sections + PatternSection(
                blockID = recognized.id,
                firstRow = 1,
                lastRow = recognized.cells.size,
                repeats = 1,
            )
        }
        // An unknown id throws before any state is changed.
        index < 0 -> throw IllegalArgumentException("Failed requirement.")
        else -> {
            val old = blocks[index]
            // The old id is kept so existing sections still point at this block.
            val replacement = recognized.copy(
                id = old.id,
                firstPrintedRow = old.firstPrintedRow,
            )
            blocks = blocks.toMutableList().also { it[index] = replacement }
            sections = sections.map {
                // Clamping keeps sections inside the new height. If the block shrinks from 20 to
                // 12 rows, section 5..18 becomes 5..12 and 15..18 becomes 12..12.
                if (it.blockID == old.id) it.copy(
                    firstRow = it.firstRow.coerceIn(1, replacement.cells.size),
                    lastRow = it.lastRow.coerceIn(1, replacement.cells.size),
                ) else it
            }
        }
    }

    // Clear the confirmation state and clamp progress to the new row total.
    confirmedRevision = null
    rules.confirmed = false
    // Runs after sections are updated, so totalRows reflects the new layout.
    completedRows = completedRows.coerceIn(0, totalRows)
}
