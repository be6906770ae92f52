/*
 * Builds six sample projects with controlled names, update times and progress. It checks how
 * LibrarySettings filters, searches, sorts, pins and manually orders them, how move rewrites the
 * manual order, and how settings round-trip through JSON.
 */
package com.belrarel.maozhizhi.domain

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibrarySettingsTest {
    /**
     * A larger age gives an older updatedAt (1000 minus age); a draft has its confirmedRevision
     * cleared, which leaves it unconfirmed.
     */
    private fun project(id: String, name: String = id, age: Double = 0.0, done: Int = 0, draft: Boolean = false) =
        KnittingProject.sample(name).copy(id = id, updatedAt = 1000.0 - age, completedRows = done)
            .apply { if (draft) confirmedRevision = null }

    // 96 rows each: a finished, b half done, c a draft, d archived, e and f fresh.
    private val projects = listOf(
        project("a", "Éclair", age = 5.0, done = 96), project("b", "banana", age = 4.0, done = 48),
        project("c", "apple", age = 3.0, draft = true), project("d", "Zebra", age = 1.0),
        project("e", "cherry", age = 2.0), project("f", "Date", age = 2.0),
    )

    private fun LibrarySettings.ids(query: String = "", filter: LibraryFilter = LibraryFilter.ALL) =
        arranged(projects, query, filter).map { it.id }

    @Test
    fun arrangesByFilterQuerySortPinsAndTies() {
        val settings = LibrarySettings(archived = setOf("d"), pinned = setOf("c"))
        // Pinned first; then newest first, equal times by id; archived only under its filter.
        assertEquals(listOf("c", "e", "f", "b", "a"), settings.ids())
        assertEquals(listOf("d"), settings.ids(filter = LibraryFilter.ARCHIVED))
        // Only unfinished, confirmed, unarchived projects count as knitting, including fresh ones;
        // a is finished and c is a draft.
        assertEquals(listOf("e", "f", "b"), settings.ids(filter = LibraryFilter.KNITTING))
        assertEquals(listOf("c"), settings.ids(filter = LibraryFilter.DRAFTS))
        assertEquals(listOf("a"), settings.ids(filter = LibraryFilter.FINISHED))
        // The query is trimmed and matched regardless of case.
        assertEquals(listOf("a"), settings.ids(query = "  écl "))
        // Names compare as a reader would: case and accents aside.
        assertEquals(listOf("c", "b", "e", "f", "a"), settings.copy(sort = LibrarySort.NAME).ids())
        // Progress puts the furthest along first: a at 96 of 96, then b at 48, then e and f at 0,
        // while pinned c still leads.
        assertEquals(listOf("c", "a", "b", "e", "f"), settings.copy(sort = LibrarySort.PROGRESS).ids())
        // Ids missing from the manual order come after it, newest first.
        assertEquals(listOf("c", "b", "a", "e", "f"), settings.copy(sort = LibrarySort.MANUAL, order = listOf("b", "a")).ids())
    }

    @Test
    fun movesOneStepWithinTheSamePinnedGroup() {
        val settings = LibrarySettings(sort = LibrarySort.MANUAL, archived = setOf("d"), pinned = setOf("c"), order = listOf("c", "b", "a", "d"))
        // The saved order is the whole arranged list, archived ids left out.
        assertEquals(listOf("c", "a", "b", "e", "f"), settings.move("a", -1, projects).order)
        // The arranged list is c, b, a, e, f; moving a forward swaps it with e.
        assertEquals(listOf("c", "b", "e", "a", "f"), settings.move("a", 1, projects).order)
        // Across the pinned boundary, past either end, or for an unknown id nothing moves.
        assertSame(settings, settings.move("b", -1, projects))
        assertSame(settings, settings.move("c", -1, projects))
        assertSame(settings, settings.move("f", 1, projects))
        assertSame(settings, settings.move("x", 1, projects))
    }

    @Test
    fun encodesAndDecodesWithDefaults() {
        val settings = LibrarySettings(true, LibrarySort.PROGRESS, setOf("p"), listOf("b", "a"), setOf("z"))
        assertEquals(settings, LibrarySettings.decode(settings.encoded()))
        assertEquals(LibrarySettings(), LibrarySettings.decode("{}"))
        // An unknown sort name falls back to the default, and a repeated order id keeps only its
        // first place.
        assertEquals(LibrarySettings(order = listOf("x", "y")), LibrarySettings.decode("""{"sort":"SIDEWAYS","order":["x","y","x"]}"""))
        // Malformed input throws instead of falling back to defaults.
        try { LibrarySettings.decode("not json"); throw AssertionError() } catch (_: JSONException) {}
    }
}
