/*
 * Builds single-block projects from strings of stitch codes. It checks per-row stitch balance,
 * shaping issues under different cast-on settings and repeats, and that only a fully reviewed,
 * confirmed revision counts as confirmed.
 */
package com.belrarel.maozhizhi.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// The review rules the start of knitting rests on: stitch balance per row and the confirmed revision.
class ReviewRulesTest {
    private fun project(vararg rows: String, repeats: Int = 1): KnittingProject {
        // Each character becomes a reviewed cell through Stitch.fromCode, and !! fails on an
        // unknown code; one section covers every row once.
        val block = ChartBlock(name = "A", cells = rows.map { row -> row.map { Cell(Stitch.fromCode(it)!!, reviewed = true) } })
        return KnittingProject(name = "P", blocks = listOf(block), sections = listOf(PatternSection(blockID = block.id, firstRow = 1, lastRow = rows.size, repeats = repeats)))
    }

    @Test
    fun balanceIsCheckedAgainstTheCastOnAndEachRowsOutput() {
        val p = project("OOOO", "KLK.", "KKK.", "KOKK")
        assertEquals(StitchBalance(4, 3), p.balance(2))
        // With shaping, row 1 needs a cast-on count or to be the cast-on row, and only a cast-on row
        // is judged by what it makes.
        assertEquals(listOf(1), p.shapingIssues)
        p.firstRowIsCastOn = true
        assertEquals(emptyList<Int>(), p.shapingIssues)
        p.firstRowIsCastOn = null
        p.castOnStitches = 4
        // A cast-on count alone still leaves row 1 flagged; it must also be marked as the cast-on
        // row.
        assertEquals(listOf(1), p.shapingIssues)
        p.firstRowIsCastOn = true
        assertEquals(emptyList<Int>(), p.shapingIssues)
        // A repeat starts again from the cast-on row's chart row, which takes no stitches from the row before.
        p.sections[0].repeats = 2
        // Two repeats turn 4 chart rows into 8, and row 5, the second pass's cast-on row, is
        // flagged.
        assertEquals(listOf(5), p.shapingIssues)
        // A row that makes no stitch is an issue, and the next row is counted from nothing.
        val closed = project("KKKK", "....", "KKKK").apply { castOnStitches = 4 }
        assertEquals(listOf(2, 3), closed.shapingIssues)
        // A technique counts once per repetition of its span; a broken repetition can't be counted.
        val cable = TechniqueCatalog.byID["cable1_1FK"]
        val twisted = project("KKKK", "KKKK").apply { castOnStitches = 4; rules.circular = true; blocks[0].cells[1].take(2).forEach { it.symbol = cable } }
        // The two cable cells form one whole repetition, so row 2 keeps 4 stitches in and 4 out.
        assertEquals(StitchBalance(4, 4), twisted.balance(2))
        assertEquals(emptyList<Int>(), twisted.shapingIssues)
        twisted.blocks[0].cells[1][2].symbol = cable
        // A third cable cell leaves a partial repetition, so row 2 is flagged.
        assertEquals(listOf(2), twisted.shapingIssues)
    }

    @Test
    fun onlyTheConfirmedRevisionOfACompleteReviewCounts() {
        val p = project("KKKK", "PPPP").apply { rules.confirmed = true }
        // canConfirm only needs confirmed rules; isConfirmed also needs confirmedRevision to equal
        // the current revision.
        assertTrue(p.canConfirm)
        assertFalse(p.isConfirmed)
        p.confirmedRevision = p.revision
        assertTrue(p.isConfirmed)
        p.blocks[0].cells[1][2].reviewed = false
        // Unreviewing a single cell removes confirmation without touching confirmedRevision.
        assertFalse(p.isConfirmed)
        p.blocks[0].cells[1][2].reviewed = true
        p.blocks = p.blocks + ChartBlock(name = "B", cells = List(2) { List(3) { Cell(Stitch.KNIT, reviewed = true) } })
        assertFalse("blocks of another width", p.isConfirmed)
        p.blocks = p.blocks.take(1)
        p.sections[0].lastRow = 3
        assertFalse("a section past its chart", p.isConfirmed)
        p.sections[0].lastRow = 2
        assertTrue(p.isConfirmed)
        // A revised draft is a new revision: unconfirmed, rules to check again, counting frozen.
        val draft = p.newDraft()
        assertNotEquals(p.revision, draft.revision)
        assertFalse(draft.isConfirmed || draft.rules.confirmed)
        draft.step(1)
        assertEquals(0, draft.completedRows)
        // The confirmed original still advances, while its draft does not.
        p.step(1)
        assertEquals(1, p.completedRows)
    }
}
