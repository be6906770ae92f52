/*
 * Immutable record of a named block: its rows as strings and the first printed row number, plus
 * optional image, corner, cell, plan and column-map data, all null by default.
 */
package com.belrarel.maozhizhi.domain

data class PackageBlock(
    val name: String,
    val firstPrintedRow: Int,
    val rows: List<String>,
    val sourceImageBase64: String? = null,
    val sourceRowCorners: List<List<NormalizedPoint>>? = null,
    val correctedImageBase64: String? = null,
    val techniqueCells: List<List<Cell>>? = null,
    val rowPlans: List<ChartRowPlan>? = null,
    val sourceColumns: Int? = null,
    val sourceColumnMap: List<Int?>? = null,
)
