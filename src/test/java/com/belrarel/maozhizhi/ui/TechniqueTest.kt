/*
 * Tests the technique library of MainActivity: searching symbols from the home screen, importing
 * an example chart from Settings, saving a custom symbol from the review picker, and the dialog
 * shown when saving fails. Each test starts a fresh MainActivity through the compose rule. Store
 * state is read through a new ProjectStore built on the activity, so the checks see what the
 * screens saved. The failing-save test breaks saving before any screen is used by putting a
 * directory where the temporary file goes.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.belrarel.maozhizhi.MainActivity
import com.belrarel.maozhizhi.data.ProjectStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TechniqueTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls to the clickable node with this text and taps it, skipping labels that share the
     * text.
     */
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun searchFromHomeFindsSymbolsByTheirJapaneseNameAndHidesTheExamples() {
        // The home entry with this title opens the library, which first lists its examples.
        rule.onNodeWithText("钩针基础与案例").performScrollTo().performClick()
        rule.onNodeWithText("Examples").assertIsDisplayed()
        // A query swaps the examples for matching symbols. The knit symbol must match while its
        // purl twin must not.
        rule.onNodeWithText("Search techniques").performTextInput("ねじり目")
        rule.onNodeWithText("Knit through back loop").assertIsDisplayed()
        rule.onNodeWithText("Examples").assertDoesNotExist()
        rule.onNodeWithText("Purl through back loop").assertDoesNotExist()
    }

    @Test
    fun exampleChosenInSettingsIsImportedWithItsNoteAndOpened() {
        rule.onNodeWithContentDescription("Settings").performClick()
        tap("Technique library")
        rule.onNode(hasText("2/2 front cross cable") and hasClickAction()).performClick()
        // first throws if the chosen example was not stored as a project under its own name.
        val project = ProjectStore(rule.activity).projects.value.first { it.name == "2/2 front cross cable" }
        assertEquals("Example chart from the technique library.", project.importNote)
        // The project opens in the package preview, with Settings closed above it.
        rule.onNodeWithText("Chart preview").assertIsDisplayed()
        rule.onNodeWithText("Example chart from the technique library.").assertExists()
        // The preview summarises the single section: rows 1–4 of the example, worked once.
        rule.onNodeWithText("2/2 front cross cable: rows 1–4 × 1").assertExists()
        rule.onNodeWithText("Settings").assertDoesNotExist()
    }

    @Test
    fun customSymbolMadeInTheReviewPickerIsSavedOnTheSelectedCell() {
        rule.onNodeWithText("钩针基础与案例").performScrollTo().performClick()
        rule.onNode(hasText("Yarn-over eyelets") and hasClickAction()).performClick()
        // Opens the review on the example, then the technique picker for the cell selected there.
        tap("Edit chart"); tap("Choose technique")
        rule.onNodeWithText("Custom technique").performClick()
        rule.onNodeWithText("Name").performTextInput("Nupp")
        rule.onNodeWithText("Abbreviation").performTextInput("np")
        rule.onNodeWithText("How to work it").performTextInput("Work five loops into one stitch")
        rule.onNode(hasText("Save") and hasClickAction()).performClick()
        // The new symbol is read from the first cell of the first block.
        val cell = ProjectStore(rule.activity).projects.value.first { it.name == "Yarn-over eyelets" }.blocks[0].cells[0][0]
        // Custom symbols get an id starting with "custom." and must be marked valid to be stored
        // on the cell.
        assertTrue(cell.symbol!!.id.startsWith("custom.") && cell.symbol!!.valid)
        assertEquals("np", cell.symbol!!.abbr)
    }

    @Test
    fun aFailingSaveShowsTheSaveFailedDialog() {
        // A directory where the store writes its temporary file makes every save fail.
        File(rule.activity.filesDir, "MaoZhiZhi/projects.json.tmp").mkdirs()
        rule.onNodeWithText("钩针基础与案例").performScrollTo().performClick()
        rule.onNode(hasText("Yarn-over eyelets") and hasClickAction()).performClick()
        // Only a message inside a dialog counts, not the same text elsewhere on the screen.
        rule.onNode(hasText("Couldn't save. Please try again.") and hasAnyAncestor(isDialog())).assertIsDisplayed()
        // The store still holds three projects, so the opened example was not added.
        assertEquals(3, ProjectStore(rule.activity).projects.value.size)
    }
}
