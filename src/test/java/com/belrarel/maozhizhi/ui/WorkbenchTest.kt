/*
 * Drives the knitting workbench through Compose semantics under Robolectric and checks the results
 * in three places: the UI tree, the "maozhizhi" and "reading" SharedPreferences, and the project
 * or notes files read fresh from disk. The tests cover counting by buttons, by holding and by
 * hardware keys, undo and the timing journal, the completion flow, jumping to a row, chart zoom
 * and reading mode, notes with a picked cover, feedback preferences, and menu dialogs.
 * TrackedSoundPool is installed as the SoundPool shadow so playbacks can be counted. A recursive
 * walk over the window's views reads haptic feedback and keepScreenOn. Helpers that tap or send
 * keys wait for idle, so each assertion sees the settled state.
 */
package com.belrarel.maozhizhi.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import com.belrarel.maozhizhi.MainActivity
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.TechniqueCatalog
import com.belrarel.maozhizhi.domain.TimingKind
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

/** Keeps every SoundPool's shadow, so a test can see what CounterSound played. */
@Implements(SoundPool::class)
class TrackedSoundPool : ShadowSoundPool() {
    /**
     * Each SoundPool the app creates gets this shadow, which adds itself to the list.
     */
    init { pools += this }
    /**
     * Shared by all tests and never cleared, so the last entry is the pool created most recently.
     */
    companion object { val pools = mutableListOf<TrackedSoundPool>() }
}

/**
 * Besides the fixed screen size, the config registers TrackedSoundPool, so every SoundPool in
 * these tests is tracked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [TrackedSoundPool::class])
class WorkbenchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val guernsey = "B45CF2B8-C5E8-4B0A-9B84-EAB93B156384"
    /**
     * A getter, not a stored value, so it always goes through the current activity, including
     * after a recreate.
     */
    private val prefs get() = rule.activity.getSharedPreferences("maozhizhi", Context.MODE_PRIVATE)

    /** The project as a fresh store reads it from disk. */
    private fun saved(id: String = guernsey): KnittingProject = ProjectStore(rule.activity).project(id)!!

    /** A confirmed 96-row project with a technique on row 1 and a finishing note, added before start. */
    private fun addLaceScarf(): KnittingProject {
        // Starts from the sample chart, with a finishing note and 29 cast-on stitches that the
        // completion details show later.
        val project = KnittingProject.sample("Lace scarf").copy(finishingNote = "Weave in the ends", castOnStitches = 29)
        // Sets the ktbl technique on the first cell of the first block; Row details later names
        // that technique for row 1.
        project.blocks[0].cells[0][0].symbol = TechniqueCatalog.byID["ktbl"]
        // The project must already be confirmed; otherwise the screen would not be counting this
        // chart.
        assertTrue(project.isConfirmed)
        ProjectStore(rule.activity).save(project)
        // The activity is recreated after saving, so the project list includes "Lace scarf" for
        // open() to tap.
        rule.activityRule.scenario.recreate()
        return project
    }

    private fun open(name: String = "Guernsey scarf (example)") = click(name)

    private fun click(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    private fun tap(description: String) { rule.onNodeWithContentDescription(description).performClick(); rule.waitForIdle() }

    private fun menu(item: String) {
        rule.onNodeWithTag("work.menu").performClick()
        // Limits the match to the popup, because the same text can also appear on the screen
        // itself, as "Row details" does after completion.
        rule.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick(); rule.waitForIdle()
    }

    /**
     * Sends a matching down and up pair on the UI thread and returns whether the down event was
     * consumed, then waits for idle.
     */
    private fun key(code: Int): Boolean = rule.runOnUiThread {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
    }.also { rule.waitForIdle() }

    private fun setSlider(value: Float) {
        // Sets the only slider's value directly through its SetProgress action, without a drag
        // gesture.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        rule.waitForIdle()
    }

    /**
     * Flattens the window's view tree depth-first, with each parent listed before its children.
     */
    private fun views(view: View = rule.activity.window.decorView): List<View> = listOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) }.orEmpty())

    /** The last haptic feedback any view of the window performed, or -1. */
    private fun lastHaptic() = views().map { shadowOf(it).lastHapticFeedbackPerformed() }.firstOrNull { it != -1 } ?: -1

    @Test
    fun countsWithButtonsHoldAndKeysUndoesAndKeepsProgress() {
        // Presets groups of 4 stitches, giving the "Group 1 of 3" label that the page keys move.
        prefs.edit().putInt("group.$guernsey", 4).commit()
        open()
        // Two taps give 2, and one step back gives 1.
        tap("Next row"); tap("Next row")
        assertEquals(2, saved().completedRows)
        tap("One row back")
        assertEquals(1, saved().completedRows)
        // Holding + past 450 ms repeats: one row, with no extra tap on release.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Next row").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(520)
        rule.onNodeWithContentDescription("Next row").performTouchInput { up() }
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        // The hold added one row, 1 → 2, and lifting the finger added no extra tap.
        assertEquals(2, saved().completedRows)
        // Volume and left/right keys count rows; Space and Down go forward, Up back.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP)); assertEquals(3, saved().completedRows)
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT)); assertEquals(4, saved().completedRows)
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN)); assertEquals(3, saved().completedRows)
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT)); assertEquals(2, saved().completedRows)
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN)); assertEquals(3, saved().completedRows)
        assertTrue(key(KeyEvent.KEYCODE_SPACE)); assertEquals(4, saved().completedRows)
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP)); assertEquals(3, saved().completedRows)
        // The row shown is the one being worked, completed + 1: with 3 completed, "Row 4".
        rule.onNodeWithText("Row 4").assertExists()
        // Page keys move between the groups of 4 stitches.
        rule.onNodeWithText("Group 1 of 3").assertExists()
        assertTrue(key(KeyEvent.KEYCODE_PAGE_DOWN)); rule.onNodeWithText("Group 2 of 3").assertExists()
        assertTrue(key(KeyEvent.KEYCODE_PAGE_UP)); rule.onNodeWithText("Group 1 of 3").assertExists()
        // Undo goes back to the count before the last one.
        menu("Undo last count")
        assertEquals(4, saved().completedRows)
        // While a dialog blocks, the keys are still consumed but change nothing.
        click("Go to row")
        // Both keys still return true while the dialog is open, yet the count stays at 4.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP)); assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(4, saved().completedRows)
        click("Cancel")
        // Stopping the screen closes the timing session once; the count outlives a restart.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val events = saved().timing!!.events
        assertEquals(4, saved().completedRows)
        assertEquals(listOf(TimingKind.UNDO, TimingKind.PAUSE), events.takeLast(2).map { it.kind })
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.activityRule.scenario.recreate()
        // After the restart, 4 completed rows show as "Row 5".
        rule.onNodeWithText("Row 5").assertExists()
    }

    @Test
    fun theLastRowShowsTheCompletionDialogAndTheFinishingNote() {
        addLaceScarf()
        open("Lace scarf")
        menu("Set completed rows")
        // Sets 95 of the project's 96 rows, one short of the end.
        setSlider(95f)
        click("OK")
        rule.onNodeWithText("95 of 96 rows").assertExists()
        // The 96th row reaches the end and opens the completion dialog.
        tap("Next row")
        rule.onNodeWithText("All done!").assertExists()
        click("Done")
        rule.onNodeWithText("All rows done!").assertExists()
        click("Row details")
        // Row 96 is shown as repeat 4, row 24, which matches 24-row repeats (4 × 24 = 96).
        rule.onNodeWithText("Repeat 4, row 24").assertExists()
        rule.onNodeWithText("Uses 29 stitches, makes 29").assertExists()
        rule.onNodeWithText("Weave in the ends").assertExists()
    }

    @Test
    fun jumpsToARowAndSetsCompletedRows() {
        open()
        click("Go to row")
        // The match is limited to the dialog, because the workbench has its own "Next row" button.
        repeat(3) { rule.onNode(hasContentDescription("Next row") and hasAnyAncestor(isDialog())).performClick() }
        // The dialog previews the change before OK applies it.
        rule.onNodeWithText("Completed rows: 0 → 3").assertExists()
        click("OK")
        assertEquals(3, saved().completedRows)
        rule.onNodeWithText("Row 4").assertExists()
        // The slider's value is kept only by OK.
        menu("Set completed rows")
        // Cancel drops the slider's 10, so the count stays 3; only OK saves it.
        setSlider(10f)
        click("Cancel")
        assertEquals(3, saved().completedRows)
        menu("Set completed rows")
        setSlider(10f)
        click("OK")
        assertEquals(10, saved().completedRows)
        // The example project has 24 rows.
        rule.onNodeWithText("10 of 24 rows").assertExists()
    }

    @Test
    fun chartZoomsAndReadingModeKeepsMarksGroupsAndOverview() {
        open()
        val scroller = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
        // A maxValue of 0 means the chart fits with nothing to pan; a positive value means it can
        // scroll sideways.
        fun range() = scroller.fetchSemanticsNode().config[SemanticsProperties.HorizontalScrollAxisRange].maxValue()
        assertEquals(0f, range())
        tap("Zoom in"); tap("Zoom in")
        assertTrue(range() > 0f)
        // Zoomed in, the chart pans sideways.
        scroller.performTouchInput { swipeLeft() }; rule.waitForIdle()
        // After the swipe, the scroll position is past 0.
        assertTrue(scroller.fetchSemanticsNode().config[SemanticsProperties.HorizontalScrollAxisRange].value() > 0f)
        tap("Reset zoom")
        assertEquals(0f, range())
        // Two fingers move apart from 20 to 200 px on each side of the centre, which zooms in as
        // the buttons do.
        scroller.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(200f, 0f), center + Offset(20f, 0f), center + Offset(200f, 0f)) }
        rule.waitForIdle()
        assertTrue(range() > 0f)
        click("3 rows")
        // The "3 rows" setting is saved on the project, here read back as false.
        assertFalse(saved().threeRows)
        // Reading mode is kept per project.
        click("Reading mode")
        rule.onNodeWithTag("long.chart").assertExists()
        // The flag is stored under a key that includes the project id.
        assertTrue(prefs.getBoolean("reading.mode.$guernsey", false))
        // A mark is kept for its row and revision: after moving away and back, tapping the chip clears it.
        val reading = rule.activity.getSharedPreferences("reading", Context.MODE_PRIVATE)
        // The key combines project id, current revision and row 1, so a mark belongs to one row of
        // one chart revision.
        val markKey = "mark.$guernsey.${saved().revision}.1"
        click("Purl 1")
        // The first tap on the chip stores "4" under that key.
        assertEquals("4", reading.getString(markKey, null))
        tap("Next row"); tap("One row back")
        click("Purl 1")
        // The mark survived moving to row 2 and back, and the second tap cleared it to an empty
        // string.
        assertEquals("", reading.getString(markKey, null))
        // The group dialog, the dock and the row map.
        rule.onNodeWithTag("group.configure").performClick(); rule.waitForIdle()
        // The reader's group dialog blocks the screen like the others: it may sleep.
        assertFalse(views().first { it is ViewRootForTest }.keepScreenOn)
        rule.onNodeWithTag("group.preset.4").performClick()
        click("Apply")
        rule.onNodeWithText("Groups of 4").assertExists()
        // Applying the preset saves the group size under the same per-project key the other tests
        // preset.
        assertEquals(4, prefs.getInt("group.$guernsey", 0))
        rule.onNodeWithText("Group 1 of 3").assertExists()
        rule.onNodeWithTag("long.next").performClick()
        rule.onNodeWithText("Group 2 of 3").assertExists()
        rule.onNodeWithTag("long.map").performClick()
        // Tapping the map records a reading entry for row 1 of this project.
        assertTrue(reading.contains("reading.$guernsey.1"))
        // The mini map beside the counters opens the progress overview and its timing log.
        rule.onNode(hasClickAction() and hasParent(hasAnyChild(hasText("0 of 24 rows"))) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)).performClick()
        rule.onNodeWithTag("progress.pattern").assertExists()
        click("Whole chart")
        click("Timing log")
        rule.onNodeWithText("Resumed · 0 → 0").assertExists()
        // The log lists the step back taken earlier in this test, from 1 to 0.
        rule.onNodeWithText("Row back · 1 → 0").assertExists()
    }

    @Test
    fun notesKeepNeedlesYarnMemoAndAPickedCover() {
        open()
        rule.onNodeWithTag("work.notes").performClick()
        rule.onNodeWithTag("notes.addNeedle").performClick()
        rule.onNodeWithTag("notes.needle.0").performTextInput("4 mm circular")
        rule.onNodeWithTag("notes.addYarn").performClick()
        rule.onNodeWithTag("notes.yarn.0").performTextInput("Merino DK")
        rule.onNodeWithTag("notes.memo").performTextInput("Loose cast-on")
        // The photo picker is the host: the test answers its request with an image it made.
        rule.onNodeWithTag("notes.chooseCover").performClick(); rule.waitForIdle()
        // Writes a 30 by 40 PNG with ImageIO on the JVM, into the activity's cache directory.
        val picture = File(rule.activity.cacheDir, "cover.png").also { ImageIO.write(BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The cover button launched an activity for a result; the test answers that request with
        // the file's Uri as if an image had been picked.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        rule.waitForIdle()
        rule.onNodeWithTag("notes.coverPreview").assertExists()
        rule.onNodeWithTag("notes.save").performClick(); rule.waitForIdle()
        val root = File(rule.activity.filesDir, "MaoZhiZhi")
        // Notes are saved as JSON in files/MaoZhiZhi, one file per project id.
        val notes = JSONObject(File(root, "notes-$guernsey.json").readText())
        assertEquals("4 mm circular", notes.getJSONArray("needles").getString(0))
        assertEquals("Merino DK", notes.getJSONArray("yarns").getString(0))
        assertEquals("Loose cast-on", notes.getString("memo"))
        // "cover" holds a file name relative to the same folder, and the app has copied the picked
        // image there.
        val cover = File(root, notes.getString("cover"))
        assertTrue(cover.exists())
        // Reopened, the cover shows and can be removed; saving deletes its file.
        rule.onNodeWithTag("work.notes").performClick()
        rule.onNodeWithText("Merino DK").assertExists()
        rule.onNodeWithTag("notes.coverPreview").assertExists()
        rule.onNodeWithTag("notes.removeCover").performClick()
        rule.onNodeWithTag("notes.coverPreview").assertDoesNotExist()
        rule.onNodeWithTag("notes.save").performClick(); rule.waitForIdle()
        assertEquals("", JSONObject(File(root, "notes-$guernsey.json").readText()).getString("cover"))
        // Saving after removal empties "cover" and deletes the copied file.
        assertFalse(cover.exists())
    }

    @Test
    fun timingJournalAndFeedbackFollowThePreferences() {
        open()
        // The pool most recently created, the one the workbench made when it opened.
        val pool = TrackedSoundPool.pools.last()
        // Reports both counter sounds as loaded on the UI thread, before any count is made.
        rule.runOnUiThread { pool.notifyResourceLoaded(R.raw.counter_up, true); pool.notifyResourceLoaded(R.raw.counter_down, true) }
        val view = views().first { it is ViewRootForTest }
        assertTrue(view.keepScreenOn)
        tap("Next row")
        // Forward and back give different haptics: LONG_PRESS for forward, TEXT_HANDLE_MOVE for
        // back.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, lastHaptic())
        tap("One row back")
        assertEquals(HapticFeedbackConstants.TEXT_HANDLE_MOVE, lastHaptic())
        assertEquals(1, pool.getResourcePlaybacks(R.raw.counter_up).size)
        assertEquals(1, pool.getResourcePlaybacks(R.raw.counter_down).size)
        // An open dialog lets the screen sleep.
        click("Go to row"); assertFalse(view.keepScreenOn); click("Cancel")
        assertTrue(view.keepScreenOn)
        // Switched off in the menu, each preference is saved and obeyed.
        rule.onNodeWithTag("work.menu").performClick()
        // Each menu label carries ✓ while its setting is on, and tapping it switches the setting
        // off.
        click("Keep screen on ✓"); click("Vibration ✓"); click("Counter sounds ✓")
        rule.onNodeWithText("Keep screen on").assertExists()
        assertFalse(view.keepScreenOn)
        // The defaults are true, so a missing key would also fail: all three must be saved as
        // false.
        assertFalse(prefs.getBoolean("keepAwake", true) || prefs.getBoolean("haptics", true) || prefs.getBoolean("counterSounds", true))
        tap("Next row")
        // With haptics and sounds off, the last haptic is still the earlier TEXT_HANDLE_MOVE and
        // no new up sound plays.
        assertEquals(HapticFeedbackConstants.TEXT_HANDLE_MOVE, lastHaptic())
        assertEquals(1, pool.getResourcePlaybacks(R.raw.counter_up).size)
        // The journal records the session and each count.
        assertEquals(listOf(TimingKind.RESUME, TimingKind.ADVANCE, TimingKind.RETREAT, TimingKind.ADVANCE), saved().timing!!.events.map { it.kind })
    }

    @Test
    fun menuActionsOpenTheirDialogsAndTheNewDraftsReview() {
        val lace = addLaceScarf()
        open("Lace scarf")
        menu("Theme")
        rule.onNodeWithText("Mint", substring = true).performClick(); rule.waitForIdle()
        // Picking Mint saves 1 as the theme.
        assertEquals(1, prefs.getInt("theme", -1))
        menu("Share chart")
        rule.onNodeWithTag("transfer.done").performClick(); rule.waitForIdle()
        menu("How to use")
        rule.onNodeWithText("Count rows hands-free", substring = true).assertExists()
        click("OK")
        menu("Row details")
        rule.onNodeWithText("Knit through back loop · Knit through back loop").assertExists()
        // No rows are completed yet, so the details describe repeat 1, row 1.
        rule.onNodeWithText("Repeat 1, row 1").assertExists()
        click("OK")
        menu("Stitch groups")
        rule.onNode(hasContentDescription("One row back") and hasAnyAncestor(isDialog())).performClick()
        click("Apply")
        // The dialog's step back leaves a saved group size of 9 for the lace project.
        assertEquals(9, prefs.getInt("group.${lace.id}", 0))
        menu("Copy as new draft")
        // The copy is a separate project with the same name and a new id; single fails unless
        // there is exactly one.
        val draft = ProjectStore(rule.activity).projects.value.single { it.name == "Lace scarf" && it.id != lace.id }
        assertFalse(draft.isConfirmed)
        rule.onNodeWithText("Review chart", substring = true).assertExists()
    }
}
