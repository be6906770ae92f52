/*
 * Holds one chart block: a grid of cells with optional source-image corners, row plans and a
 * column map. Counts and validity are recomputed from cells on every read, so edits show up at
 * once, and deepCopy rebuilds the nested lists so grid edits on a copy stay off the original.
 */
package com.belrarel.maozhizhi.domain

import java.util.UUID

data class ChartBlock(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var sourceFile: String? = null,
    var correctedFile: String? = null,
    var corners: List<NormalizedPoint> = defaultCorners(),
    var cells: List<List<Cell>>,
    var sourceRowCorners: List<List<NormalizedPoint>>? = null,
    var firstPrintedRow: Int = 1,
    var rowPlans: List<ChartRowPlan>? = null,
    var sourceColumns: Int? = null,
    var sourceColumnMap: List<Int?>? = null,
) {
    /**
     * Width comes from the first row alone; isValid checks that every row matches it.
     */
    val columns: Int get() = cells.firstOrNull()?.size ?: 0
    val unknownCount: Int get() = cells.sumOf { row -> row.count(Cell::unresolved) }
    val uncheckedCount: Int get() = cells.sumOf { row -> row.count { !it.reviewed } }

    val isValid: Boolean get() {
        if (cells.isEmpty() || columns <= 0) return false
        if (cells.any { row -> row.size != columns || row.any { !it.validColor } }) return false
        // Absent row plans pass; present ones need exactly one valid plan per row.
        return rowPlans?.let { it.size == cells.size && it.all(ChartRowPlan::valid) } ?: true
    }

    val isConfirmed: Boolean get() = isValid && unknownCount == 0 && uncheckedCount == 0

    fun deepCopy(): ChartBlock = copy(
        corners = corners.toList(),
        cells = cells.map { row -> row.map { it.copyOf() }.toMutableList() },
        sourceRowCorners = sourceRowCorners?.map { row -> row.toList() },
    )

    companion object {
        fun defaultCorners() = listOf(
            NormalizedPoint(0.0, 0.0), NormalizedPoint(1.0, 0.0),
            NormalizedPoint(1.0, 1.0), NormalizedPoint(0.0, 1.0),
        )
    }
}
