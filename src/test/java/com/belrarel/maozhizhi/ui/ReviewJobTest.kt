/*
 * Drives the chart review screen of MainActivity under Robolectric, from a package file through to
 * the workbench. openReview writes a four-stitch chart package with an embedded image into the
 * cache, sends it to MainActivity, and taps through the package preview into the review. Every
 * test starts from that fixed package. Controls are found by text, by click action, or by vertical
 * position next to a label. Assertions check both the texts the screen shows and what a fresh
 * ProjectStore reads back, so a UI step must be saved before project() is called.
 */
package com.belrarel.maozhizhi.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.belrarel.maozhizhi.MainActivity
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.ReadingRules
import com.belrarel.maozhizhi.domain.Stitch
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Job 6: an imported, unconfirmed project (source image, an unknown cell on row 2, an unbalanced row 3)
// reviewed from MainActivity.
@RunWith(RobolectricTestRunner::class)
class ReviewJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each call builds a new ProjectStore on the application context and picks the project named
     * "Test cowl". first throws NoSuchElementException if the import has not stored it yet.
     */
    private fun project() = ProjectStore(app).projects.value.first { it.name == "Test cowl" }
    /**
     * Scrolls first so that later taps and bounds measurements act on a node that is on screen.
     * onNodeWithText fails if zero or several nodes carry this text.
     */
    private fun text(text: String) = rule.onNodeWithText(text).performScrollTo()
    /**
     * Requiring a click action picks the palette button rather than any label that only displays
     * the same stitch name.
     */
    private fun palette(stitch: String) = rule.onNode(hasText(stitch) and hasClickAction()).performScrollTo().performClick()
    private fun toggle(label: String) = beside(label, isToggleable()).performClick()
    /**
     * up = true picks the "Next row" button on the label's line, false the "One row back" button.
     * So step("Row 1 of 4") moves from row 1 to row 2.
     */
    private fun step(label: String, up: Boolean = true) = beside(label, hasContentDescription(if (up) "Next row" else "One row back")).performClick()

    // The control on the same line as a label (the screen's rows carry no semantics of their own).
    private fun beside(label: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The label's vertical centre in root coordinates is the reference line.
        val y = text(label).fetchSemanticsNode().boundsInRoot.center.y
        // Of all nodes matching the matcher anywhere on screen, the one whose centre lies
        // vertically closest wins. For example, a toggle 3 px off the label's line beats one on
        // the next row. minBy throws if nothing matches.
        val id = rule.onAllNodes(matcher).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }.id
        // Re-querying by semantics id keeps the interaction bound to that exact node even though
        // other nodes satisfy the same matcher.
        return rule.onNode(SemanticsMatcher("node $id") { it.id == id })
    }

    // Writes the package and sends it to MainActivity as ACTION_VIEW; the import lands in the package
    // preview, whose "Edit chart" opens the review.
    private fun openReview(): ActivityScenario<MainActivity> {
        // A default BufferedImage is all zero pixels. Encoded once as PNG and then Base64, it
        // fills both the source and corrected image fields.
        val image = java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val png = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray())
        // The package declares four cast-on stitches and a single section over Body rows 1–4,
        // repeated once. The Edge block has two rows, which the first test expects as "Row 1 of
        // 2".
        val file = File(app.cacheDir, "cowl.maozhizhi.json").apply { writeText("""{"format":"maozhizhi.chart","version":2,"name":"Test cowl",
            "sourceImageBase64":"$png","castOnStitches":4,"sections":[{"block":0,"firstRow":1,"lastRow":4,"repeats":1}],
            "blocks":[{"name":"Body","firstPrintedRow":1,"rows":["KKKK","PUPP","KLKK",".KKK"],"correctedImageBase64":"$png"},
                {"name":"Edge","firstPrintedRow":1,"rows":["PPPP","KKKK"]}],
            "rules":{"frontView":true,"firstRowRightSide":true,"firstRowRightToLeft":true}}""") }
        // Opening the file as ACTION_VIEW is the entry point being exercised. The scenario is
        // returned so that a test can close the activity and relaunch it.
        val scenario = ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, MainActivity::class.java))
        // The preview may not be composed when launch returns, so the test polls for up to five
        // seconds before tapping "Edit chart".
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Edit chart")).fetchSemanticsNodes().isNotEmpty() }
        text("Edit chart").performClick()
        rule.onNodeWithText("Review chart").assertExists()
        return scenario
    }

    @Test
    fun browseBlocksRowsAndTheSourceThenJumpToTheNextUncheckedRow() {
        openReview()
        // The chart picker is the one node whose text holds both "Chart" and the current block
        // name. Choosing the second entry switches the review to Edge.
        rule.onNode(hasText("Chart") and hasText("Body")).performClick()
        rule.onNodeWithText("Chart 2 · Edge").performClick()
        text("Row 1 of 2")
        rule.onNode(hasText("Chart") and hasText("Edge")).performClick()
        rule.onNodeWithText("Chart 1 · Body").performClick()
        // Opening the source strip must make the cropped row image appear before the row and
        // column steps below.
        text("Original image").performClick()
        rule.onNodeWithContentDescription("Row in the original image").assertExists()
        // Moves the selection from row 1 to row 2, then from column 1 to column 2.
        step("Row 1 of 4")
        step("Column 1")
        text("Column 2")
        // A tap on the row's last cell under the image strip selects its column.
        rule.onNodeWithContentDescription("Row in the original image").onParent().onChildren().onLast()
            .performTouchInput { click(Offset(width * 0.9f, height / 2f)) }
        // With four columns, a tap at 90% of the strip's width falls in the fourth column, so the
        // range reads "Columns 4–4".
        text("Columns 4–4")
        step("Row 2 of 4")
        // Confirming row 3 moves the review on to row 4. Its cells sit at index 2 in the
        // zero-based cells list.
        text("Confirm row").performClick()
        text("Row 4 of 4")
        assertTrue(project().blocks[0].cells[2].all { it.reviewed })
        // The labels read on the way down are "Row 4 of 4", "Row 3 of 4" and "Row 2 of 4", so the
        // selection ends on row 1.
        repeat(3) { step("Row ${4 - it} of 4", up = false) }
        // From row 1 the jump lands on the first row with unchecked cells, and the column resets
        // to 1.
        text("Next unchecked").performClick()
        text("Row 2 of 4")
        text("Column 1")
        // Row 3 is checked, so the next jump skips it.
        text("Next unchecked").performClick()
        text("Row 4 of 4")
        // Unbalanced rows are listed by project row number; "Go to row" opens one.
        text("Stitch counts don't add up on rows: 2, 3, 4")
        // The field and the button both show "Go to row". The set-text action tells them apart:
        // the number goes into the field and the button without it is pressed.
        rule.onNode(hasSetTextAction() and hasText("Go to row")).performTextInput("3")
        rule.onNode(hasText("Go to row") and !hasSetTextAction()).performClick()
        text("Row 3 of 4")
    }

    @Test
    fun aPaletteStitchAndATechniqueAreUndoneAndRedone() {
        openReview()
        // Row 2, column 2 is the unknown cell, cells[1][1] in zero-based indices.
        step("Row 1 of 4")
        step("Column 1")
        // 24 unchecked is every cell of both blocks: Body 4 × 4 = 16 plus Edge 2 × 4 = 8.
        text("1 unknown · 24 unchecked")
        palette("Purl")
        // The unchecked count stays at 24, so a palette change fixes the stitch without marking
        // the cell reviewed.
        text("0 unknown · 24 unchecked")
        assertEquals(Stitch.PURL, project().blocks[0].cells[1][1].stitch)
        rule.onNodeWithContentDescription("Undo").performClick()
        text("1 unknown · 24 unchecked")
        assertEquals(Stitch.UNKNOWN, project().blocks[0].cells[1][1].stitch)
        rule.onNodeWithContentDescription("Redo").performClick()
        text("0 unknown · 24 unchecked")
        assertEquals(Stitch.PURL, project().blocks[0].cells[1][1].stitch)
        text("Choose technique").performClick()
        rule.onNode(hasSetTextAction() and hasText("Search techniques")).performTextInput("ktbl")
        rule.onNode(hasText("Knit through back loop") and hasClickAction()).performClick()
        assertEquals("ktbl", project().blocks[0].cells[0][0].symbol?.id)
        // Undo takes back the latest edit only, the technique, while the redone purl stays.
        rule.onNodeWithContentDescription("Undo").performClick()
        // Lets the undo's save settle before the store is read again.
        rule.waitForIdle()
        assertEquals(null, project().blocks[0].cells[0][0].symbol)
        assertEquals(Stitch.PURL, project().blocks[0].cells[1][1].stitch)
    }

    @Test
    fun rulesCastOnAndSectionsAreSaved() {
        openReview()
        // Each of the four toggles flips one rule that the package set or left at its default.
        listOf("Knitted in the round", "Chart shows the right side", "Right side (RS) facing", "Read from right to left").forEach(::toggle)
        assertEquals(ReadingRules(false, false, false, false, true), project().rules)
        toggle("I've checked these rules")
        assertTrue(project().rules.confirmed)
        // Changing a rule asks for the rules to be checked again.
        toggle("Knitted in the round")
        assertEquals(ReadingRules(false, false, false, false, false), project().rules)
        // One step up from four cast-on stitches gives five.
        step("Cast on 4 stitches")
        toggle("Row 1 is the cast-on row")
        assertEquals(5, project().castOnStitches)
        assertEquals(true, project().firstRowIsCastOn)
        // Repeats go from 1 to 2 and the last row from 4 to 3, so rows 1–3 twice gives the 6 rows
        // checked next.
        step("Repeats: 1")
        step("To row 4", up = false)
        text("Total: 6 rows")
        // The section's block picker is the clickable node whose text is exactly "Body". The
        // edited section is moved to the second block.
        rule.onNode(hasTextExactly("Body") and hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText("Chart 2").performClick()
        text("Add section").performClick()
        text("Section 2")
        // The second "Move section up" belongs to the added section, which then comes first.
        rule.onAllNodesWithContentDescription("Move section up")[1].performClick()
        val body = project().blocks[0].id
        // The added section covers Body rows 1–4 and now comes first. The edited one points at the
        // second block, rows 1–3.
        assertEquals(listOf(Triple(body, 1, 4), Triple(project().blocks[1].id, 1, 3)), project().sections.map { Triple(it.blockID, it.firstRow, it.lastRow) })
        // Deleting the first section leaves only the 3 rows × 2 repeats, which is 6. Undo brings
        // back Body's 4 rows, for 6 + 4 = 10.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        text("Total: 6 rows")
        rule.onNodeWithContentDescription("Undo").performClick()
        text("Total: 10 rows")
    }

    @Test
    fun confirmingEverythingUnblocksTheStartAndTheProjectThenOpensInTheWorkbench() {
        val scenario = openReview()
        // While anything is unchecked, the banner shows and "Start knitting" is disabled.
        text("Check all cells, the reading rules and the sections before you start.")
        text("Start knitting").assertIsNotEnabled()
        step("Row 1 of 4")
        step("Column 1")
        // The purl replaces the unknown cell on row 2.
        palette("Purl")
        step("Row 2 of 4")
        step("Column 2", up = false)
        // The column step goes back from 2 to 1 on row 3, and "No stitch" there makes every row's
        // count add up, as the next line checks.
        palette("No stitch")
        text("Stitch counts add up on every row.")
        // Confirms every cell of Body, then switches to Edge and confirms all of its cells.
        text("Confirm whole chart").performClick()
        rule.onNode(hasText("Chart") and hasText("Body")).performScrollTo().performClick()
        rule.onNodeWithText("Chart 2 · Edge").performClick()
        text("Confirm whole chart").performClick()
        toggle("I've checked these rules")
        // After the rules are confirmed as well, the blocking banner is gone.
        rule.onNodeWithText("Check all cells, the reading rules and the sections before you start.").assertDoesNotExist()
        rule.onNode(hasText("Full chart") and hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText("Test cowl · 1 sections").assertExists()
        rule.onNodeWithTag("chart.full").assertExists()
        // Back leaves the full chart view for the review, where the start button is now enabled.
        Espresso.pressBack()
        text("Start knitting").assertIsEnabled().performClick()
        rule.onNodeWithTag("work.menu").assertExists()
        assertTrue(project().isConfirmed)
        // No cell of either block remains unreviewed after the two whole-chart confirmations.
        assertFalse(project().blocks.any { block -> block.cells.any { row -> row.any { !it.reviewed } } })
        // Relaunching without the view intent and tapping the project opens the workbench
        // directly, since the project is now confirmed.
        scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        text("Test cowl").performClick()
        rule.onNodeWithTag("work.menu").assertExists()
    }
}
