/*
 * Splits a row's columns into pages of about capacity columns and clips stitch runs to one page.
 * Page breaks shift so that no page begins inside a multi-column stitch. Right-to-left rows are
 * paged from the last column back.
 */
package com.belrarel.maozhizhi.domain

import kotlin.math.max
import kotlin.math.min

class LongRowLayout(rows: List<List<StitchRun>>, columns: Int, capacity: Int, rightToLeft: Boolean) {
    val pages: List<IntRange> = run {
        val visible = rows.flatten().flatMap { it.columns }
        val first = visible.minOrNull()
        val last = visible.maxOrNull()
        // No columns, or a non-positive column count, yields a single page 0..0.
        if (first == null || last == null || columns <= 0) return@run listOf(0..0)
        // Columns where a page may not begin without splitting a multi-column stitch.
        val protected = rows.flatten()
            .filter { it.operationSpan > 1 }
            .flatMap { (it.columns.minOrNull() ?: 0) + 1..(it.columns.maxOrNull() ?: 0) }
            .toSet()
        buildList {
            if (rightToLeft) {
                var end = last + 1
                while (end > first) {
                    var start = max(first, end - max(1, capacity))
                    // If no valid start remains, start moves left past the stitch instead, which
                    // makes the page exceed capacity.
                    while (start < end && start in protected) start++
                    if (start == end) {
                        start = max(first, end - max(1, capacity))
                        while (start > first && start in protected) start--
                    }
                    add(start until end)
                    end = start
                }
            } else {
                var start: Int = first
                while (start <= last) {
                    var end = min(last + 1, start + max(1, capacity))
                    // With capacity 4 and a stitch over 2..5, end backs off from 4 to 2, giving
                    // page 0..1 and then page 2..5.
                    while (end > start && end in protected) end--
                    if (end == start) {
                        end = min(last + 1, start + max(1, capacity))
                        while (end <= last && end in protected) end++
                    }
                    add(start until end)
                    start = end
                }
            }
        }
    }

    /**
     * Returns 0 when anchor is null or falls outside every page.
     */
    fun index(anchor: Int?): Int = pages.indexOfFirst { page -> anchor != null && anchor in page }
        .coerceAtLeast(0)

    fun runs(runs: List<StitchRun>, page: Int): List<StitchRun> = runs.mapNotNull { run ->
        val filtered = run.columns.filter { it in pages[page] }
        if (filtered.isEmpty()) null else run.copy(columns = filtered)
    }
}
