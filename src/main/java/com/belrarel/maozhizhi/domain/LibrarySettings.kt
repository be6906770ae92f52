/*
 * Holds library display preferences and applies them to a project list. arranged filters and
 * orders projects, and move rewrites the manual order by swapping neighbours in that arrangement.
 * encoded and decode round-trip the settings through JSON. Changes return a new copy, so callers
 * must keep the returned value.
 */
package com.belrarel.maozhizhi.domain

import java.text.Collator
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class LibrarySettings(
    val grid: Boolean = false,
    val sort: LibrarySort = LibrarySort.RECENT,
    val pinned: Set<String> = emptySet(),
    val order: List<String> = emptyList(),
    val archived: Set<String> = emptySet(),
) {
    /**
     * Sorts pinned projects first, then by the chosen sort, then by newest updatedAt, and finally
     * by id, which makes the order deterministic.
     */
    fun arranged(
        projects: List<KnittingProject>,
        query: String = "",
        filter: LibraryFilter = LibraryFilter.ALL,
    ): List<KnittingProject> {
        // Projects missing from order get Int.MAX_VALUE below, which sinks them to the end of
        // their pin group.
        val rank = order.withIndex().associate { it.value to it.index }
        // Primary strength ignores case and accent differences in the name sort.
        val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }
        return projects
            .filter { it.id in archived == (filter == LibraryFilter.ARCHIVED) }
            .filter { query.trim().let { clean -> clean.isEmpty() || it.name.contains(clean, true) } }
            .filter {
                when (filter) {
                    LibraryFilter.DRAFTS -> !it.isConfirmed
                    LibraryFilter.KNITTING -> it.isConfirmed && it.completedRows < it.totalRows
                    // A confirmed project with zero total rows counts as finished.
                    LibraryFilter.FINISHED -> it.isConfirmed && it.completedRows >= it.totalRows
                    LibraryFilter.ARCHIVED, LibraryFilter.ALL -> true
                }
            }
            .sortedWith { left, right ->
                // Pinned projects always come first.
                val pin = (right.id in pinned).compareTo(left.id in pinned)
                if (pin != 0) return@sortedWith pin
                val bySort = when (sort) {
                    LibrarySort.NAME -> collator.compare(left.name, right.name)
                    // Sorts by descending completion, so 3 of 4 rows (0.75) comes before 1 of 2
                    // (0.5); max(1, ...) avoids dividing by zero.
                    LibrarySort.PROGRESS -> (right.completedRows.toDouble() / max(1, right.totalRows))
                        .compareTo(left.completedRows.toDouble() / max(1, left.totalRows))
                    LibrarySort.MANUAL -> (rank[left.id] ?: Int.MAX_VALUE).compareTo(rank[right.id] ?: Int.MAX_VALUE)
                    LibrarySort.RECENT -> right.updatedAt.compareTo(left.updatedAt)
                }
                if (bySort != 0) bySort
                else if (left.updatedAt == right.updatedAt) left.id.compareTo(right.id)
                else right.updatedAt.compareTo(left.updatedAt)
            }
    }

    /**
     * Swaps id with the project delta places away in the default arrangement, which excludes
     * archived projects, and stores the whole sequence as order. For example, moving c by -1 in
     * [a, b, c] gives [a, c, b]. An unknown id, an out-of-range target or a swap across the pinned
     * boundary returns this unchanged.
     */
    fun move(id: String, delta: Int, projects: List<KnittingProject>): LibrarySettings {
        val sequence = arranged(projects).map { it.id }.toMutableList()
        val index = sequence.indexOf(id)
        val target = index + delta
        if (index < 0 || target !in sequence.indices || id in pinned != sequence[target] in pinned) return this
        val value = sequence[target]
        sequence[target] = id
        sequence[index] = value
        return copy(order = sequence)
    }

    @Throws(JSONException::class)
    fun encoded(): String = JSONObject()
        .put("grid", grid)
        .put("sort", sort.name)
        .put("archived", JSONArray(archived.toList()))
        .put("pinned", JSONArray(pinned.toList()))
        .put("order", JSONArray(order))
        .toString()

    companion object {
        @Throws(JSONException::class)
        fun decode(text: String): LibrarySettings {
            val value = JSONObject(text)
            return LibrarySettings(
                grid = value.optBoolean("grid", false),
                sort = LibrarySort.entries.firstOrNull { it.name == value.optString("sort") } ?: LibrarySort.RECENT,
                pinned = value.strings("pinned").toSet(),
                order = value.strings("order").distinct(),
                archived = value.strings("archived").toSet(),
            )
        }
    }
}

@Throws(JSONException::class)
private fun JSONObject.strings(key: String): List<String> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { index -> array.getString(index) }
}
