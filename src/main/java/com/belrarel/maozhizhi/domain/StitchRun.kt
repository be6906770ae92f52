package com.belrarel.maozhizhi.domain

/** 一段连续同针法：横跨 columns 个相邻单元。 */
data class StitchRun(
  val stitch: Stitch,
  val columns: List<Int>,
  /** Optional technique symbol for this stitch. */
  val symbol: TechniqueSymbol? = null,
  /** Yarn color for the front face of this stitch; null if none. */
  val yarnColor: String? = null,
  val backYarnColor: String? = null,
  /** 该色的名称；null 为无名。 */
  val yarnName: String? = null
) { val id: Int get() = columns.firstOrNull() ?: 0 }
