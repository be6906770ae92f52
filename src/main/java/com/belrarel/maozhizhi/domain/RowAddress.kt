package com.belrarel.maozhizhi.domain

/**
 * 定位一行：块序号、源数据行、块内段、重复次序和重复内的行。
 */
data class RowAddress(
    val blockIndex: Int,
    val sourceRow: Int,
    val sectionIndex: Int,
    val repeatNumber: Int,
    val rowInRepeat: Int
)
