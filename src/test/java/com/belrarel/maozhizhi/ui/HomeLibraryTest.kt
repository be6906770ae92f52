/*
 * Drives the real home library of MainActivity through Compose tests under Robolectric. The rule
 * starts a fresh activity for each test, and the app seeds three example projects on first start.
 * The tests reach the activity's private store by reflection, to save projects on the UI thread
 * and to read back what the screens wrote, including library.json. Covered are seeding, the
 * save-error banner, sort, filter, search, layout and archive settings that survive a restart,
 * custom ordering by arrows and by drag, renaming, deleting selections together with their image
 * files, the sample button and the help overlay. Helpers find nodes by visible text, content
 * description or test tag, and order them by on-screen position.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.belrarel.maozhizhi.MainActivity
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.LibrarySettings
import com.belrarel.maozhizhi.domain.LibrarySort
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A window wider than 320dp makes a text field in a dialog never idle under Robolectric.
@Config(qualifiers = "h891dp")
class HomeLibraryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The names of the example projects the app seeds on first start.
     */
    private val examples = listOf("Guernsey scarf (example)", "Yokota hat (example)", "Sophie scarf (example)")

    // The activity's own store, so the screens see what the test saves.
    private fun store() = MainActivity::class.java.getDeclaredField("store").apply { isAccessible = true }.get(rule.activity) as ProjectStore

    /**
     * Scrolls the node into view before it is asserted or clicked.
     */
    private fun text(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo()

    private fun menu(name: String, entry: String) {
        // Opens a project's overflow menu by its content description, then picks the entry by its
        // text.
        rule.onNodeWithContentDescription("More actions for $name").performScrollTo().performClick()
        rule.onNodeWithText(entry).performClick()
    }

    // The names among these that are shown, top to bottom.
    private fun shown(vararg names: String): List<String> = names.filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        .sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }

    @Test
    fun firstStartSeedsTheExamplesOnceAndAStoreErrorShowsTheBanner() {
        examples.forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        // The examples are stored as well as shown.
        assertEquals(3, store().projects.value.size)
        // A second start re-seeds nothing, not even an example the user deleted.
        store().delete(store().projects.value.first { it.name == examples[1] }.id)
        // Recreating the activity makes it read the store again, so seeding would show up here if
        // it ran twice.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(listOf(examples[0], examples[2]), store().projects.value.map { it.name }.sorted())
        rule.onNodeWithText(examples[1]).assertDoesNotExist()
        // A write that fails shows the banner; Retry after the cause is gone writes and hides it.
        val blocker = File(store().root, "projects.json.tmp").apply { mkdirs(); File(this, "x").writeText("") }
        // Duplicating a project triggers a save, which hits the blocker.
        menu(examples[0], "Duplicate")
        rule.onNodeWithText("Couldn't save. Please try again.").assertIsDisplayed()
        blocker.deleteRecursively()
        rule.onNodeWithText("Retry").performClick()
        rule.onNodeWithText("Couldn't save. Please try again.").assertDoesNotExist()
    }

    @Test
    fun sortFilterSearchAndLayoutPersistInLibraryJson() {
        val (g, y, s) = examples
        // Alpha is finished and Beta is half done (48 of the sample's 96 rows); their updatedAt
        // values are pushed back by 100 and by 50 so that the recency order is fixed.
        val done = KnittingProject.sample("Alpha").apply { completedRows = totalRows; updatedAt -= 100 }
        val half = KnittingProject.sample("Beta").apply { completedRows = 48; updatedAt -= 50 }
        // A null confirmed revision is what makes this project a draft under the Drafts filter.
        val draft = KnittingProject.sample("Draft Zeta").apply { confirmedRevision = null }
        rule.runOnUiThread { listOf(done, half, draft).forEach { store().save(it) } }
        val all = arrayOf("Alpha", "Beta", "Draft Zeta", g, y, s)
        // Newest first: the draft saved last, then the examples by updatedAt descending with id as
        // tiebreak, then Beta, then Alpha, which was pushed back furthest.
        val recent = listOf("Draft Zeta") + store().projects.value.filter { it.isSample && it.name in examples }.sortedWith(compareBy({ -it.updatedAt }, { it.id })).map { it.name } + listOf("Beta", "Alpha")
        assertEquals(recent, shown(*all))
        // The button is found by its current label; the entry is the last match because the button
        // can carry the same text as an entry, such as All.
        fun choose(button: String, entry: String) { rule.onNodeWithText(button).performClick(); rule.onAllNodesWithText(entry).onLast().performClick() }
        choose("Recently used", "Progress")
        // The progress sort puts finished Alpha before half-done Beta.
        assertEquals(listOf("Alpha", "Beta"), shown(*all).take(2))
        choose("Progress", "Name")
        assertEquals(listOf("Alpha", "Beta", "Draft Zeta", g, s, y), shown(*all))
        choose("All", "Knitting")
        // Knitting leaves out the finished Alpha and the draft.
        assertEquals(listOf("Beta", g, s, y), shown(*all))
        choose("Knitting", "Drafts")
        assertEquals(listOf("Draft Zeta"), shown(*all))
        choose("Drafts", "Finished")
        assertEquals(listOf("Alpha"), shown(*all))
        choose("Finished", "All")
        menu(y, "Archive")
        // An archived project disappears from All.
        assertEquals(listOf("Alpha", "Beta", "Draft Zeta", g, s), shown(*all))
        choose("All", "Archive")
        assertEquals(listOf(y), shown(*all))
        choose("Archive", "All")
        // Typing clears the selection; no match shows the empty text.
        menu("Beta", "Select to delete")
        rule.onNodeWithText("1 selected").assertIsDisplayed()
        // Typing into the search field clears the selection, and "scarf" matches the two scarf
        // examples.
        rule.onNodeWithTag("library.search").performTextInput("scarf")
        rule.onNodeWithText("0 selected").assertIsDisplayed()
        assertEquals(listOf(g, s), shown(*all))
        rule.onNodeWithTag("library.search").performTextReplacement("nothing like it")
        text("No projects here yet.").assertIsDisplayed()
        // Switches the layout to a grid, which is written to library.json.
        rule.onNodeWithTag("library.layout").performClick()
        rule.waitForIdle()
        val saved = LibrarySettings.decode(File(store().root, "library.json").readText())
        // Only grid, the Name sort and the archived id differ from the defaults; the filter is
        // back at All and search is not among the expected values.
        assertEquals(LibrarySettings(grid = true, sort = LibrarySort.NAME, archived = setOf(store().projects.value.first { it.name == y }.id)), saved)
        // After a restart the library comes back as it was left.
        rule.activityRule.scenario.recreate()
        // After the restart the sort button shows Name again and the archived project stays
        // hidden.
        rule.onNodeWithText("Name").assertIsDisplayed()
        assertEquals(listOf("Alpha", "Beta", "Draft Zeta", g, s), shown(*all))
        rule.onNodeWithText(y).assertDoesNotExist()
    }

    @Test
    fun manualOrderMovesWithTheArrowsAndByDragAcrossRows() {
        rule.onNodeWithText("Recently used").performClick()
        rule.onNodeWithText("Custom order").performClick()
        // The starting custom order, read from the screen.
        val (a, b, c) = shown(*examples.toTypedArray())
        // The arrows show in delete mode under the custom order.
        menu(a, "Select to delete")
        // The third row's Move up swaps it with the second.
        rule.onAllNodesWithContentDescription("Move up")[2].performScrollTo().performClick()
        assertEquals(listOf(a, c, b), shown(*examples.toTypedArray()))
        // The first row's Move down swaps it with the second.
        rule.onAllNodesWithContentDescription("Move down")[0].performScrollTo().performClick()
        assertEquals(listOf(c, a, b), shown(*examples.toTypedArray()))
        // One long-press drag from the first row over the second and on to the third.
        val ids = store().projects.value.associate { it.name to it.id }
        // Vertical centre of the card tagged with the project's id.
        fun top(name: String) = rule.onNodeWithTag("project.${ids[name]}", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center.y
        // The order is now c, a, b, so half the distance between c and b is one row.
        val step = (top(b) - top(c)) / 2
        val dragged = rule.onNodeWithTag("project.${ids[c]}", useUnmergedTree = true)
        // A 1000 ms press starts the drag, which then moves one row down.
        dragged.performTouchInput { down(center); advanceEventTime(1_000); moveBy(Offset(0f, step)) }
        // Lets the list settle and reorder before the drag goes on to the third row.
        rule.waitForIdle()
        dragged.performTouchInput { moveBy(Offset(0f, step)); up() }
        assertEquals(listOf(a, b, c), shown(*examples.toTypedArray()))
        // The custom order is saved as project ids, top to bottom, together with the manual sort.
        assertEquals(LibrarySettings(sort = LibrarySort.MANUAL, order = listOf(a, b, c).map { ids.getValue(it) }),
            LibrarySettings.decode(File(store().root, "library.json").readText()))
    }

    @Test
    fun renameRefusesABlankName() {
        menu(examples[0], "Rename")
        // The rename field is the editable node labelled Name.
        val field = rule.onNode(hasSetTextAction() and hasText("Name"))
        // A name of only spaces keeps Save disabled.
        field.performTextReplacement("   ")
        rule.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        field.performTextReplacement("  Winter scarf ")
        rule.onNode(hasText("Save") and hasClickAction()).performClick()
        // The name is saved and shown trimmed.
        text("Winter scarf").assertIsDisplayed()
        assertTrue(store().projects.value.any { it.name == "Winter scarf" })
    }

    @Test
    fun deletingASelectionTakesTheirImagesAndKeepsSharedOnes() {
        val root = store().root
        val files = listOf("a.png", "b.png", "shared.png").map { File(root, it).apply { writeText("x") } }
        fun withImages(name: String, vararg images: String) = KnittingProject.sample(name).apply {
            // The first image is the source file; a second, if given, is the corrected file.
            blocks[0].sourceFile = images[0]; blocks[0].correctedFile = images.getOrNull(1)
        }
        rule.runOnUiThread {
            // Alpha and Gamma both use shared.png; a.png and b.png each belong to one project.
            listOf(withImages("Alpha", "a.png", "shared.png"), withImages("Beta", "b.png"), withImages("Gamma", "shared.png")).forEach { store().save(it) }
        }
        menu("Alpha", "Select multiple")
        rule.onNodeWithContentDescription("Select Beta").performScrollTo().performClick()
        // The delete button is the clickable node right of the count.
        val count = rule.onNodeWithText("2 selected").fetchSemanticsNode().boundsInRoot
        // The first clickable node to the right of the count that is level with it.
        rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().first { it.boundsInRoot.left > count.right && it.boundsInRoot.center.y in count.top..count.bottom }
            .let { node -> rule.onNode(SemanticsMatcher("delete") { it.id == node.id }).performClick() }
        rule.onNodeWithText("Delete 2 selected project(s) from this device? This can't be undone.").assertIsDisplayed()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        rule.onNodeWithText("Beta").assertDoesNotExist()
        text("Gamma").assertIsDisplayed()
        // a.png and b.png are deleted; shared.png stays because Gamma still uses it.
        assertEquals(listOf(false, false, true), files.map { it.exists() })
        // Cancel leaves selection mode, so a tap opens the project again.
        rule.onNodeWithContentDescription("Cancel").performClick()
        text("Gamma").performClick()
        rule.onNodeWithTag("work.menu").assertIsDisplayed()
    }

    @Test
    fun tryTheSampleMakesTheDefaultExampleAndOpensIt() {
        // An empty library is what shows the sample button.
        rule.runOnUiThread { store().delete(store().projects.value.map { it.id }.toSet()) }
        text("Try the sample project").performClick()
        rule.onNodeWithTag("work.menu").assertIsDisplayed()
        // Exactly one project exists: the default example, confirmed and marked as a sample.
        val made = store().projects.value.single()
        assertEquals(examples[0], made.name)
        assertTrue(made.isConfirmed && made.isSample)
    }

    @Test
    fun helpOverlayStepsThroughImportSettingsAndProjects() {
        // A tap on the dimmed layer beside the card advances; the last one closes the overlay.
        fun tap(step: String) = rule.onNode(hasClickAction() and hasText(step)).performTouchInput { click(bottomLeft + Offset(10f, -10f)) }
        rule.onNodeWithContentDescription("Help").performClick()
        rule.onNodeWithText("Tap + to add a chart: import a chart code or open a downloaded chart file.").assertIsDisplayed()
        tap("Next (1/3)")
        rule.onNodeWithText("Open settings to change the theme, language, sounds and more.").assertIsDisplayed()
        tap("Next (2/3)")
        rule.onNodeWithText("Your projects are listed here. Tap one to continue knitting, or use its menu to rename, pin or share it.").assertIsDisplayed()
        tap("Got it (3/3)")
        // The last step closes the overlay.
        rule.onNodeWithText("Got it (3/3)").assertDoesNotExist()
    }
}
