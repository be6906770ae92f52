/*
 * Splits the reading order of columns into consecutive groups of a given size. The order is either
 * readingColumns as given, or every column index ascending (reversed when rightToLeft). Ranges,
 * lookups and clamped index access all derive from the selections list.
 */
package com.belrarel.maozhizhi.domain

/**
 * 同一阅读排序连续走针的分组。ordered 可由 readingColumns 指定自定义顺序。
 */
data class ReadingGroups(
    val columns: Int,
    val size: Int,
    val rightToLeft: Boolean,
    val readingColumns: List<Int>? = null,
    val startingAt: Int? = null
) {
    val ordered: List<Int> = readingColumns ?: (0 until columns.coerceAtLeast(1)).let {
        if (rightToLeft) it.reversed().toList() else it.toList()
    }

    val selections: List<List<Int>> = run {
        val chunks = mutableListOf<List<Int>>()
        val actualSize = if (size <= 0) ordered.size.coerceAtLeast(1) else size
        val firstNewGroup = if (size <= 0) 0 else {
            // If startingAt is absent from the order, indexOf gives -1 and grouping starts at the
            // front.
            ordered.indexOf(startingAt).coerceAtLeast(0)
        }
        // Columns before the start are chunked backward, so any short group lands first: five
        // columns, size 2, startingAt 3 give [0], [1,2], [3,4].
        if (firstNewGroup > 0) {
            var previousStart = firstNewGroup
            while (previousStart > 0) {
                val start = (previousStart - actualSize).coerceAtLeast(0)
                chunks.add(0, ordered.subList(start, previousStart))
                previousStart = start
            }
        }
        chunks.addAll(ordered.drop(firstNewGroup).chunked(actualSize))
        // An empty order still yields one empty group, so index clamping always has a target.
        if (chunks.isEmpty()) chunks.add(emptyList())
        chunks.toList()
    }

    /** 每组列号从最小到最大的区间，空组为 0..0。 */
    val ranges: List<IntRange> = selections.map { group ->
        if (group.isEmpty()) 0..0 else (group.minOrNull()!!..group.maxOrNull()!!)
    }

    /**
     * A column found in no group maps to group 0.
     */
    fun indexContaining(column: Int?): Int = selections.indexOfFirst { group -> column in group }.coerceAtLeast(0)
    fun selected(index: Int): List<Int> = selections[index.coerceIn(selections.indices)]
    fun range(index: Int): IntRange = ranges[index.coerceIn(ranges.indices)]
}
