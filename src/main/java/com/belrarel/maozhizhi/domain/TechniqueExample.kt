package com.belrarel.maozhizhi.domain

/** 针法样例：id、中英文说明与图表包。 */
data class TechniqueExample(
  val id: String, val zh: String, val en: String, val package0: ChartPackage
)
