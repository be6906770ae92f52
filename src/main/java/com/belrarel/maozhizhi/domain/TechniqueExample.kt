package com.belrarel.maozhizhi.domain

/** 针法样例：id、中英文说明与图表包。 */
data class TechniqueExample(
  val id: String, val zh: String, val en: String, val chartPackage: ChartPackage
) {
  /** The id names the catalog technique the example shows. */
  val symbol: TechniqueSymbol get() = TechniqueCatalog.byID.getValue(id)
}

/**
 * The technique library's examples: small flat swatches drawn as seen from the right side, row 1
 * first. Each technique sits on a right-side row, and the cast-on count lets the stitch check run
 * from row 1.
 */
object TechniqueExamples {
  val all: List<TechniqueExample> = listOf(
    example("cable2_2FK", "2/2 前置交叉麻花", "2/2 front cross cable", listOf(
      "p p k k k k p p", "p p k k k k p p",
      "p p cable2_2FK cable2_2FK cable2_2FK cable2_2FK p p", "p p k k k k p p")),
    example("yo", "挂针镂空", "Yarn-over eyelets", listOf(
      "k k k k k k k", "k k k k k k k", "k yo ssk k k2tog yo k", "k k k k k k k")),
    example("ktbl", "扭针罗纹", "Twisted rib", listOf(
      "ktbl p ktbl p ktbl p ktbl", "ktbl p ktbl p ktbl p ktbl")),
  )

  // Rows list one token per cell: "k" and "p" are plain stitches, anything else a catalog id.
  private fun example(id: String, zh: String, en: String, rows: List<String>): TechniqueExample {
    val cells = rows.map { row -> row.split(" ").map { when (it) { "k" -> Cell(Stitch.KNIT); "p" -> Cell(Stitch.PURL); else -> techniqueCell(it) } } }
    val block = PackageBlock(en, 1, cells.map { row -> row.map { it.stitch.code }.joinToString("") }, techniqueCells = cells)
    return TechniqueExample(id, zh, en, ChartPackage("maozhizhi.chart", 6, en, "", null, listOf(block),
      listOf(PackageSection(0, 1, cells.size, 1)), PackageRules(true, true, true), castOnStitches = cells.first().size))
  }
}
