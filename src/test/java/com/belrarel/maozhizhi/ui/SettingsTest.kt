/*
 * Exercises the Settings pages of MainActivity under Robolectric: language, theme, switches,
 * support actions, about links and the promoted-apps page. Choices are checked in the "maozhizhi"
 * shared preferences. Outgoing links and shares are checked as intents that the shadow application
 * recorded. Those intents are consumed in order, so each tap that starts an activity is followed
 * by exactly one nextIntent call. Library caches are reset before every test.
 */
package com.belrarel.maozhizhi.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.width
import com.belrarel.maozhizhi.MainActivity
import com.belrarel.maozhizhi.forgetLibraryCaches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun forgetCaches() = forgetLibraryCaches()

    private val preferences get() = rule.activity.getSharedPreferences("maozhizhi", Context.MODE_PRIVATE)

    /**
     * With substring = true, the text only has to appear within the node's text. The click action
     * picks the tappable row rather than a plain label.
     */
    private fun row(text: String, substring: Boolean = false) = rule.onNode(hasText(text, substring) and hasClickAction())

    private fun tap(text: String, substring: Boolean = false) = row(text, substring).performScrollTo().performClick()

    private fun openSettings() = rule.onNodeWithContentDescription("Settings").performClick()

    /**
     * nextStartedActivity removes the oldest recorded intent, so each call consumes one start.
     */
    private fun nextIntent(): Intent = shadowOf(rule.activity.application).nextStartedActivity

    /**
     * The unmerged tree gives the text node's own width, not the width of the card it is merged
     * into.
     */
    private fun width(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).getUnclippedBoundsInRoot().width

    @Test
    fun languageChoiceRecreatesTheActivityRightToLeftInArabic() {
        openSettings(); tap("Language")
        // The old instance is kept so the wait below can tell when recreation has produced a new
        // one.
        val before = rule.activity
        tap("العربية")
        rule.waitUntil { rule.activity !== before }
        // The stored language tag is what survives the recreation.
        assertEquals("ar", preferences.getString("app.language", null))
        // Settings and its page outlive the recreation; the strings fall back to English, and the
        // header runs right to left, so "Done" now sits left of the title.
        rule.onNodeWithText("العربية ✓").performScrollTo().assertIsDisplayed()
        val done = rule.onNodeWithText("Done").getUnclippedBoundsInRoot()
        val title = rule.onNodeWithText("Language").getUnclippedBoundsInRoot()
        // In a right-to-left layout, the Done button's right edge may not pass the title's left
        // edge.
        assertTrue(done.right <= title.left)
    }

    @Test
    fun chosenThemeIsKeptAcrossARestart() {
        openSettings(); tap("Theme"); row("A · Strawberry").performClick()
        // Recreating the activity makes the theme come back from preferences rather than from the
        // previous screen.
        rule.activityRule.scenario.recreate()
        tap("Theme")
        // Only the selected theme's card has the check mark, which narrows its title.
        assertTrue(width("A · Strawberry") < width("D · Taro"))
        // The first theme card is stored as index 0. The default -1 would show that nothing was
        // saved.
        assertEquals(0, preferences.getInt("theme", -1))
    }

    @Test
    fun togglesAreSavedAndTheWorkbenchReadsThem() {
        openSettings()
        // Each switch starts on, and one tap turns it off.
        for (label in listOf("Counter sounds", "Vibration", "Keep screen on")) tap(label)
        // getBoolean defaults to true, so a key that was never written would read as on and fail
        // the check.
        assertEquals(listOf(false, false, false), listOf("counterSounds", "haptics", "keepAwake").map { preferences.getBoolean(it, true) })
        rule.onNodeWithText("Done").performClick()
        // The substring match finds the example project whose row text holds this name.
        tap("Guernsey scarf (example)", substring = true)
        rule.onNodeWithTag("work.menu").performClick()
        // The workbench menu offers the same three switches.
        for (label in listOf("Counter sounds", "Vibration", "Keep screen on")) rule.onNodeWithText(label).assertExists()
    }

    @Test
    fun feedbackMailCopyAndDiagnosticsShareCarryTheDiagnostics() {
        openSettings()
        tap("Send feedback")
        val mail = nextIntent()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:support@app.example"), mail.data)
        // The mail body must carry the app's package name, one line of the diagnostics.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("com.belrarel.maozhizhi"))

        tap("Copy device info")
        rule.onNodeWithText("Copied to clipboard").assertIsDisplayed()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)
        // The copied text starts with the app name, version and build, then the package name on
        // the next line.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("MaoZhiZhi 1.0 (1)\ncom.belrarel.maozhizhi"))
        // Several "Done" nodes exist at this point, and the last in tree order closes the page
        // just used.
        rule.onAllNodesWithText("Done").onLast().performClick()

        tap("Share diagnostics log")
        val chooser = nextIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and the log travels as
        // EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The log is served through the app's FileProvider authority under the share path, backed
        // by cacheDir/share.
        assertEquals("com.belrarel.maozhizhi.files", uri.authority)
        assertEquals("/share/MaoZhiZhi-diagnostics.log", uri.path)
        // The file written for sharing begins with the same diagnostics header as the copied text.
        val log = java.io.File(rule.activity.cacheDir, "share/MaoZhiZhi-diagnostics.log").readText()
        assertTrue(log.startsWith("MaoZhiZhi 1.0 (1)\ncom.belrarel.maozhizhi"))
    }

    @Test
    fun aboutShowsTheVersionAndOpensTermsAndPrivacy() {
        openSettings(); tap("About")
        // The About page shows the version name.
        rule.onNodeWithText("1.0").assertIsDisplayed()
        tap("Terms of use")
        assertEquals(Uri.parse("https://api.example/app/android/terms"), nextIntent().data)
        tap("Privacy policy")
        assertEquals(Uri.parse("https://api.example/app/android/privacy"), nextIntent().data)
        // With no app to open the link, the open-failed message is shown instead.
        shadowOf(rule.activity.application).checkActivities(true)
        // With unresolved starts now failing, this tap is refused, and the screen shows its
        // message instead of leaving.
        tap("Terms of use")
        rule.onNodeWithText("Couldn't open this. No app is available to handle it.").assertIsDisplayed()
    }

    @Test
    fun otherAppsPageListsThePromotedAppsWithTheirLinks() {
        openSettings()
        // The promotion entry is found by test tag and scrolled into view before the tap.
        rule.onNodeWithTag("promotion.entry").performScrollTo().performClick()
        rule.onNodeWithTag("promotion.catalog").assertIsDisplayed()
        for (text in listOf("Craft tools", "Yarn Stash Notes", "Needle Gauge")) rule.onNodeWithText(text).performScrollTo().assertIsDisplayed()
        // The last "Open store page" button belongs to the last listed app, and its intent carries
        // that app's store page.
        rule.onAllNodesWithText("Open store page").onLast().performScrollTo().performClick()
        assertEquals(Uri.parse("https://apps.apple.com/app/idneedle-gauge"), nextIntent().data)
        // The contact row is matched on part of its text, and its intent is a mailto link for the
        // same contact.
        tap("contact@studio.example", substring = true)
        assertEquals(Uri.parse("mailto:contact@studio.example"), nextIntent().data)
    }
}
