/*
 * Exercises the domain rules behind the knitting workbench. It covers per-row plans, progress
 * clamping and undo, how a row's columns split into reading groups, how the timing journal grades
 * and sums row times, how stopping closes timing, and how feedback sounds are gated. Every test
 * builds its own objects from KnittingProject.sample or direct constructors, so no state carries
 * between tests. The one shared value is t0, a fixed wall-clock time in milliseconds to which each
 * test adds its own offsets.
 */
package com.belrarel.maozhizhi.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkbenchRulesTest {
    /**
     * Fixed epoch-millisecond start time, so every clock difference in the tests is an exact
     * number of milliseconds.
     */
    private val t0 = 1_800_000_000_000L

    /**
     * Returns a fresh sample project on each call; the progress test contrasts it with the draft
     * made by newDraft, whose progress never moves.
     */
    private fun confirmed(): KnittingProject = KnittingProject.sample("P")

    @Test
    fun rowPlansOverrideSideAndDirectionAndBoundTheirFields() {
        val project = confirmed()
        // Twenty-four plans where only index 1 (row 2) sets right side, right-to-left and a pass;
        // plans repeat every 24 rows, so row 26 (26 − 24 = 2) picks up the same plan.
        project.blocks[0].rowPlans = List(24) { if (it == 1) ChartRowPlan(rightSide = true, rightToLeft = true, pass = "A") else ChartRowPlan() }
        // Row 2 is a wrong-side, left-to-right row unless its plan says otherwise; row 26 reuses the plan.
        assertTrue(project.rightSide(2) && project.rightToLeft(2) && project.rightToLeft(26))
        // Row 4 has a default plan, so it falls back to the project's own side and direction
        // rules, which for the sample give a wrong-side, left-to-right row.
        assertFalse(project.rightSide(4) || project.rightToLeft(4))
        // Read right to left, row 2's runs cover the sample's 29 columns in descending order, 28
        // down to 0.
        assertEquals(List(29) { 28 - it }, project.runs(2).flatMap { it.columns })
        // The upper bounds still accepted: printed row 20,000, 2,000 held stitches after and an
        // 80-character pass; the next asserts show that a negative row, 2,001 held stitches or a
        // 4,001-character note makes the plan invalid.
        assertTrue(ChartRowPlan(printedRow = 20_000, heldBefore = 0, heldAfter = 2_000, pass = "x".repeat(80)).valid)
        assertFalse(ChartRowPlan(printedRow = -1).valid)
        assertFalse(ChartRowPlan(heldAfter = 2_001).valid)
        assertFalse(ChartRowPlan(note = "x".repeat(4_001)).valid)
    }

    @Test
    fun progressIsClampedFrozenUntilConfirmedAndUndoneOnce() {
        val project = confirmed()
        // setProgress(500) clamps to the sample's 96 rows, and with every row done there is no
        // current row.
        project.step(1, t0); project.setProgress(500, t0)
        assertEquals(96, project.completedRows); assertNull(project.currentRow)
        // Undo returns to 1, the value before setProgress; the second undo finds no saved level
        // and changes nothing.
        project.undoProgress(t0); project.undoProgress(t0)
        assertEquals(1, project.completedRows); assertNull(project.previousCompletedRows)
        // An unchanged value logs nothing and keeps the undo level.
        project.step(-1, t0); project.step(-1, t0)
        assertEquals(0, project.completedRows); assertEquals(1, project.previousCompletedRows)
        val draft = project.newDraft()
        // A draft ignores steps, and no timing journal is created for it.
        draft.step(1, t0)
        assertEquals(0, draft.completedRows); assertNull(draft.timing)
    }

    @Test
    fun readingGroupsFollowTheRowsReadingOrder() {
        // Right-to-left row with an empty column 4: groups follow the runs' order, anchored at column 6.
        val order = listOf(8, 7, 6, 5, 3, 2, 1, 0)
        // Nine columns in groups of 3, read right to left, with a group forced to begin at column
        // 6; the columns before it are cut into a short first group, which gives [8,7], [6,5,3],
        // [2,1,0].
        val groups = ReadingGroups(9, 3, true, order, startingAt = 6)
        assertEquals(listOf(listOf(8, 7), listOf(6, 5, 3), listOf(2, 1, 0)), groups.selections)
        // A range spans the group's lowest to highest column, so group 1 is 3..6 even though it
        // skips column 4; index 9 is past the end and yields the last group's range.
        assertEquals(3..6, groups.range(1)); assertEquals(0..2, groups.range(9))
        // Column 4 is in no group, and the lookup then returns 0.
        assertEquals(2, groups.indexContaining(0)); assertEquals(0, groups.indexContaining(4))
        // Without runs the columns follow the row's direction.
        assertEquals(listOf(listOf(4, 3), listOf(2, 1), listOf(0)), ReadingGroups(5, 2, true).selections)
        // An anchor outside the row starts at the first column; size 0 is the whole row.
        assertEquals(listOf(8, 7, 6), ReadingGroups(9, 3, true, order, startingAt = 4).selected(0))
        // Size 0 puts the whole reading order in one group.
        assertEquals(listOf(order), ReadingGroups(9, 0, true, order, startingAt = 6).selections)
        // An empty reading order still yields one group, which is empty.
        assertEquals(listOf(emptyList<Int>()), ReadingGroups(9, 3, false, emptyList()).selections)
    }

    @Test
    fun timingJournalTimesSingleRowsAndDropsUndoneOnes() {
        val journal = TimingJournal()
        // Records an event whose wall clock is t0 + (seconds + clockSkew) · 1000 ms and whose
        // second clock is the plain seconds; a skew makes the two clocks disagree.
        fun at(seconds: Int, from: Int, to: Int, kind: TimingKind = TimingKind.ADVANCE, clockSkew: Int = 0) =
            journal.record(from, to, kind, t0 + (seconds + clockSkew) * 1000L, seconds.toDouble())
        // A resume at 0 s opens timing; the advance at 10 s then only sets the anchor.
        at(0, 0, 0, TimingKind.RESUME)
        at(10, 0, 1)
        // The first advance after a resume only starts timing.
        assertEquals(TimingQuality.BASELINE, journal.events.last().quality)
        var time = 10
        // Five advances 60 s apart move rows 1→6; each is measured against the previous advance,
        // so all five come out at 60 s.
        for (row in 1..5) { time += 60; at(time, row, row + 1) }
        assertEquals(TimingQuality.MEASURED, journal.events.last().quality); assertEquals(60.0, journal.events.last().seconds!!, 0.0)
        // An advance 3 s after the last is graded TOO_FAST.
        time += 3; at(time, 6, 7); assertEquals(TimingQuality.TOO_FAST, journal.events.last().quality)
        // Five samples of 60 s cap a row at 300 s.
        time += 301; at(time, 7, 8); assertEquals(TimingQuality.LONG_PAUSE, journal.events.last().quality)
        // 60 s pass on the second clock but 70 s on the wall clock, so the row is graded
        // CLOCK_CHANGED.
        time += 60; at(time, 8, 9, clockSkew = 10); assertEquals(TimingQuality.CLOCK_CHANGED, journal.events.last().quality)
        // A jump is an adjustment and clears the anchor, so the next advance is a baseline again.
        at(time, 9, 11, TimingKind.CORRECTION); assertNull(journal.anchor)
        // Even with a skewed clock, the first advance after the cleared anchor is only a baseline.
        time += 60; at(time, 11, 12, clockSkew = 10); assertEquals(TimingQuality.BASELINE, journal.events.last().quality)
        // Summary at row 12 of 20: the five 60 s samples give 300 s recorded, 8 rows left × 60 =
        // 480 s remaining, and 20 × 60 = 1200 s in total.
        val summary = journal.summary(12, 20)
        assertEquals(5, summary.samples.size); assertEquals(300.0, summary.recorded, 0.0)
        assertEquals(480.0, summary.remaining!!, 0.0); assertEquals(1200.0, summary.estimatedTotal!!, 0.0)
        // Going back drops the rows above, so their times no longer count.
        at(time, 12, 3, TimingKind.RETREAT)
        // Samples carry the row that was reached; stepping back to row 3 keeps rows 2 and 3 and
        // drops rows 4 to 6.
        assertEquals(listOf(2, 3), journal.summary(3, 20).samples.map { it.row })
        // Two samples are not enough for a typical time.
        assertNull(journal.summary(3, 20).typical)
        // An empty journal whose progress equals the total reports 0 s remaining rather than null.
        assertEquals(0.0, TimingJournal().summary(20, 20).remaining!!, 0.0)
        // With an even count the median averages the middle pair: sorted 1, 2, 3, 4 gives (2 + 3)
        // / 2 = 2.5.
        assertEquals(2.5, TimingJournal.median(listOf(4.0, 1.0, 2.0, 3.0)), 0.0)
    }

    @Test
    fun stoppingClosesAnOpenTimingAnchorOnce() {
        val project = confirmed()
        // Starts a timing session at t0, with 0.0 on the second clock.
        project.timingSession(true, t0, 0.0)
        // Nothing has been timed yet, so flushing reports no change.
        assertFalse(project.flushProgressDraft(1.0, t0 + 1000))
        project.step(1, t0 + 2000, 2.0)
        // After an advance the flush closes the open anchor with a PAUSE event and reports true.
        assertTrue(project.flushProgressDraft(3.0, t0 + 3000))
        assertEquals(TimingKind.PAUSE, project.timing!!.events.last().kind)
        assertFalse(project.flushProgressDraft(4.0, t0 + 4000))
        // Resume, advance and pause only: the second flush added nothing.
        assertEquals(3, project.timing!!.events.size)
    }

    @Test
    fun feedbackGateConfirmsSavedChangesAndThinsRepeats() {
        val gate = FeedbackGate()
        // confirm yields null when the value is unchanged or the change was not saved.
        assertNull(gate.confirm(3, 3, true)); assertNull(gate.confirm(3, 4, false))
        // For a saved change it returns the second value minus the first: 3 − 5 = −2.
        assertEquals(-2, gate.confirm(5, 3, true))
        // Repeated plays are thinned against the last sound played: 0.2 s after 10.0 is too soon,
        // while 0.23 s after it plays.
        assertTrue(gate.shouldPlay(true, 10.0))
        assertFalse(gate.shouldPlay(true, 10.2))
        assertTrue(gate.shouldPlay(true, 10.23))
        // A single count always plays and restarts the gap.
        assertTrue(gate.shouldPlay(false, 10.24))
        // Only 0.16 s after the single count at 10.24, so the repeat is held back.
        assertFalse(gate.shouldPlay(true, 10.4))
    }
}
