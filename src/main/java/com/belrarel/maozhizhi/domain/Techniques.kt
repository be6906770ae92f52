/*
 * Derives cell and run facts from an attached symbol when present, and otherwise from the plain
 * stitch. A run's span splits its columns into repetitions that scale the symbol's stitch counts.
 * Project helpers scan blocks for technique data, pass counts and a chart row's plan.
 */
package com.belrarel.maozhizhi.domain

val Cell.operationSpan get() = symbol?.span ?: stitch.cableWidth ?: 1
val Cell.isPurlMark get() = symbol?.id == "purl" || symbol == null && stitch == Stitch.PURL
val Cell.hasVisibleMark get() = !empty && if (symbol != null) symbol?.id != "knit" else stitch != Stitch.KNIT
val Cell.unreviewed get() = copy(reviewed = false)
fun techniqueCell(id: String, color: String? = null, reviewed: Boolean = false): Cell {
    val symbol = TechniqueCatalog.byID[id] ?: SourceTechniqueLibrary.byID[id]; return Cell(Stitch.UNKNOWN, reviewed = reviewed, symbol = symbol, yarnColor = color)
}
val StitchRun.operationSpan get() = symbol?.span ?: stitch.cableWidth ?: 1
val StitchRun.repetitions get() = columns.size / operationSpan
val StitchRun.unresolved get() = symbol?.valid == false || symbol == null && stitch == Stitch.UNKNOWN
/**
 * With 6 columns and a span-3 symbol, repetitions is 2, so a symbol consuming 3 and producing 1
 * gives consumed 6 and produced 2; integer division drops leftover columns.
 */
val StitchRun.consumed get() = symbol?.let { it.consumed * repetitions } ?: (stitch.consumed * columns.size)
val StitchRun.produced get() = symbol?.let { it.produced * repetitions } ?: (stitch.produced * columns.size)
val KnittingProject.hasTechniques get() = blocks.any { it.rowPlans != null || it.cells.flatten().any { c -> c.symbol != null || c.yarnColor != null || c.backYarnColor != null || c.yarnName != null } }
val KnittingProject.countsPasses get() = blocks.any { it.rowPlans?.any { p -> p.pass != null } == true }
fun KnittingProject.rowPlan(row: Int): ChartRowPlan? = addressOf(row)?.let { address -> blocks[address.blockIndex].rowPlans?.getOrNull(address.sourceRow) }
/**
 * matches needs the whole string to be six hex digits; absent colours pass, and names are capped
 * at 80 characters.
 */
val Cell.validColor get() = listOfNotNull(yarnColor, backYarnColor).all { it.matches(Regex("[0-9a-fA-F]{6}")) } && (yarnName?.length ?: 0) <= 80
val Cell.unresolved get() = symbol?.valid == false || symbol == null && stitch == Stitch.UNKNOWN
val Cell.empty get() = symbol?.id == "noStitch" || symbol == null && stitch == Stitch.NO_STITCH
