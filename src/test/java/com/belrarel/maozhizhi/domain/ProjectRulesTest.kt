/*
 * Builds a two-block project, then checks that JSON encoding keeps every field and that row
 * numbers map through sections and repeats to block rows and reading directions.
 */
package com.belrarel.maozhizhi.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectRulesTest {
    private fun project(): KnittingProject {
        // A is a 4 × 3 checkerboard of knit and purl, and B is 2 × 3 of knit; every cell is
        // reviewed.
        val a = ChartBlock(name = "A", cells = List(4) { r -> List(3) { c -> Cell(if ((r + c) % 2 == 0) Stitch.KNIT else Stitch.PURL, reviewed = true) } })
        val b = ChartBlock(name = "B", cells = List(2) { List(3) { Cell(Stitch.KNIT, reviewed = true) } })
        // A's rows 2 and 3 three times make 6 rows, then B's rows 1 and 2 once, for 8 in all.
        return KnittingProject(name = "P", blocks = listOf(a, b), sections = listOf(
            PatternSection(blockID = a.id, firstRow = 2, lastRow = 3, repeats = 3),
            PatternSection(blockID = b.id, firstRow = 1, lastRow = 2, repeats = 1)))
    }

    @Test
    fun jsonRoundTripKeepsEverything() {
        val original = project().apply {
            blocks[0].cells[1][1].symbol = TechniqueCatalog.byID["ktbl"]
            blocks[0].cells[1][1].yarnColor = "AA3300"
            blocks[0].rowPlans = List(4) { ChartRowPlan() }
            blocks[0].sourceColumnMap = listOf(0, null, 2)
            blocks[0].sourceColumns = 3
            rules = ReadingRules(frontView = false, firstRowRightSide = false, confirmed = true, circular = true)
            confirmedRevision = revision
            sections[0].restartStitches = 3; sections[0].startNote = "start"
            castOnStitches = 3; firstRowIsCastOn = true; finishingNote = "bind off"
            // The project is confirmed against its current revision before step(1), so the step
            // counts and leaves timing events for the last assertion.
            assertTrue(isConfirmed); completedRows = 4; step(1); importNote = "note"; localReviewOnly = true
        }
        val decoded = ProjectJson.decodeList(ProjectJson.encodeList(listOf(original))).single()
        assertEquals(original, decoded)
        assertEquals(original.blocks[0].cells, decoded.blocks[0].cells)
        assertEquals(original.timing!!.events, decoded.timing!!.events)
    }

    @Test
    fun rowsAreAddressedThroughSectionsAndRepeats() {
        val p = project()
        // That is 2 × 3 + 2 × 1.
        assertEquals(8, p.totalRows)
        assertEquals(RowAddress(0, 1, 0, 1, 1), p.addressOf(1))
        // Row 4 is the second row of A's second pass.
        assertEquals(RowAddress(0, 2, 0, 2, 2), p.addressOf(4))
        // Row 8 is the second row of the single pass through B.
        assertEquals(RowAddress(1, 1, 1, 1, 2), p.addressOf(8))
        // Rows are 1-based: 0, and anything past totalRows, has no address.
        assertNull(p.addressOf(0)); assertNull(p.addressOf(9))
        // Flat rows alternate the reading direction; in the round every row reads like row 1.
        assertTrue(p.rightToLeft(1)); assertFalse(p.rightToLeft(2))
        // Row 1 reads right to left, so its columns come out 2, 1, 0 across the 3-wide block.
        assertEquals(listOf(2, 1, 0), p.runs(1).flatMap { it.columns })
        p.rules.circular = true
        assertTrue(p.rightToLeft(2))
        // A section past its block's rows makes the row unaddressable.
        p.sections[1].lastRow = 3
        assertNull(p.addressOf(8))
    }
}
