/*
 * Runs voice counting end to end on the workbench under Robolectric: the test grants or denies the
 * microphone, taps the voice control, then plays the speech service's part by firing support,
 * ready, result and error callbacks on the recognizer shadow. After each spoken phrase, say()
 * advances the main looper so the app can act and resume listening. Assertions read the saved
 * completed-row count through a fresh ProjectStore, or look for group labels on screen. The order
 * of calls matters: the support answer comes before ready-for-speech, and only then do results
 * count.
 */
package com.belrarel.maozhizhi.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belrarel.maozhizhi.MainActivity
import com.belrarel.maozhizhi.data.ProjectStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * The qualifiers fix a 411 by 891 dp screen, so every run lays out the workbench the same way.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VoiceCountingTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The id under which rows() reads the project that the tests open by its example name.
     */
    private val guernsey = "B45CF2B8-C5E8-4B0A-9B84-EAB93B156384"

    // The speech service is the host: Robolectric's recognizer shadow stands in, with on-device
    // recognition made available here.
    @Before
    fun speechService() = ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)

    /**
     * A new ProjectStore is built on every call, so the count comes from what was saved, not from
     * UI state; the !! fails the test at once if the project is missing.
     */
    private fun rows() = ProjectStore(rule.activity).project(guernsey)!!.completedRows

    /**
     * Moves the paused main looper forward by millis of virtual time, so delayed posts run, such
     * as the restart of listening after a result; it then waits for Compose to settle.
     */
    private fun pass(millis: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); rule.waitForIdle() }

    /**
     * Always returns the most recently created recognizer, so a caller that must examine an older,
     * destroyed one keeps its own reference.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Builds the bundle that onResults and onPartialResults receive, with the phrase as the only
     * candidate under RESULTS_RECOGNITION.
     */
    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    /** Opens the workbench and switches voice counting on through the guide, with the microphone allowed. */
    private fun startVoice(installed: String) {
        // The permission is granted before the tap, so this path expects no permission request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Guernsey scarf (example)").performClick()
        rule.onNodeWithContentDescription("Voice counting").performClick()
        rule.onNodeWithText("Turn on").performClick(); rule.waitForIdle()
        // Answers the app's language-support query with a single installed on-device language,
        // which the app then passes as EXTRA_LANGUAGE.
        recognizer().triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf(installed)).build())
        rule.waitForIdle()
        recognizer().triggerOnReadyForSpeech(Bundle()); rule.waitForIdle()
        // The control reports Listening only after ready-for-speech has fired.
        rule.onNodeWithContentDescription("Voice counting").assertStateDescription("Listening")
    }

    /** Says a final phrase, or a partial one that stays unchanged, then waits for listening to resume. */
    private fun say(text: String, partial: Boolean = false) {
        // A partial result is never followed by a final one, so it models a phrase that stays
        // unchanged.
        if (partial) recognizer().triggerOnPartialResults(results(text)) else recognizer().triggerOnResults(results(text))
        pass(900)
    }

    private fun SemanticsNodeInteraction.assertStateDescription(value: String) =
        assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, value))

    @Test
    fun spokenCommandsMoveTheCounterInEnglishAndChinese() {
        // Presets a group size of 4 for this project, so the screen shows "Group 1 of 3" for the
        // group commands to move.
        rule.activity.getSharedPreferences("maozhizhi", Context.MODE_PRIVATE).edit().putInt("group.$guernsey", 4).commit()
        startVoice("en-US")
        assertEquals("en-US", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // A partial phrase counts on its own: 0 → 1.
        say("next row", partial = true); assertEquals(1, rows())
        // The command is found inside a longer phrase with capitals and punctuation: 1 → 2.
        say("Okay, next row!"); assertEquals(2, rows())
        say("previous"); assertEquals(1, rows())
        // Undo reverts the last count, the step back, so the count returns to 2 instead of
        // dropping further.
        say("undo"); assertEquals(2, rows())
        rule.onNodeWithText("Group 1 of 3").assertExists()
        say("next group"); rule.onNodeWithText("Group 2 of 3").assertExists()
        say("previous group"); rule.onNodeWithText("Group 1 of 3").assertExists()
        // While a dialog is open, recognition stops and a late result changes nothing.
        rule.onNodeWithText("Go to row").performClick(); rule.waitForIdle()
        // Kept before anything else runs, because this instance is the one the dialog must have
        // destroyed.
        val stopped = recognizer()
        assertTrue(stopped.isDestroyed)
        stopped.triggerOnResults(results("next row")); pass(600)
        assertEquals(2, rows())
        // Cancelling the dialog does not resume counting in this check; the next part restarts the
        // activity.
        rule.onNodeWithText("Cancel").performClick(); pass(300)
        // In Chinese, the app asks for Chinese speech and takes its commands.
        rule.activity.getSharedPreferences("maozhizhi", Context.MODE_PRIVATE).edit().putString("app.language", "zh-Hans").commit()
        // Recreating the activity applies the saved language, so the UI and the recognition
        // language switch to Chinese.
        rule.activityRule.scenario.recreate()
        // This time the control listens at once, with no guide to confirm.
        rule.onNodeWithContentDescription("Voice counting").performClick(); rule.waitForIdle()
        recognizer().triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("cmn-Hans-CN")).build())
        rule.waitForIdle()
        assertEquals("cmn-Hans-CN", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Counting continues from the saved 2: 3, then 2, then undo back to 3.
        say("下一行"); assertEquals(3, rows())
        say("上一行"); assertEquals(2, rows())
        say("撤销"); assertEquals(3, rows())
        say("下一组"); rule.onNodeWithText("Group 2 of 3").assertExists()
        say("上一组"); rule.onNodeWithText("Group 1 of 3").assertExists()
        // Leaving the screen stops recognition.
        rule.onNodeWithContentDescription("Back").performClick(); rule.waitForIdle()
        assertTrue(recognizer().isDestroyed)
    }

    @Test
    fun refusedMicrophoneAndRepeatedFailuresStopWithTheirMessages() {
        shadowOf(rule.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("Guernsey scarf (example)").performClick()
        rule.onNodeWithContentDescription("Voice counting").performClick()
        rule.onNodeWithText("Turn on").performClick(); rule.waitForIdle()
        // The app's permission request must ask for RECORD_AUDIO alone.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Answers that request as the user would, reusing its request code and denying the only
        // permission.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        rule.onNodeWithText("Microphone access is off", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick()
        // Five service errors within five seconds turn voice counting off.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the permission now granted, a tap starts listening directly.
        rule.onNodeWithContentDescription("Voice counting").performClick(); rule.waitForIdle()
        recognizer().triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en-US")).build())
        rule.waitForIdle()
        // Four errors 800 ms apart span about 3.2 s and still leave voice counting on.
        repeat(4) { recognizer().triggerOnError(SpeechRecognizer.ERROR_SERVER); pass(800) }
        rule.onNodeWithText("Voice control unavailable").assertDoesNotExist()
        // The fifth error arrives within five seconds of the first, so voice counting turns off,
        // shows the message and destroys the recognizer.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SERVER); rule.waitForIdle()
        rule.onNodeWithText("On-device speech recognition isn't available on this phone.").assertExists()
        rule.onNodeWithContentDescription("Voice counting").assertStateDescription("Off")
        assertTrue(recognizer().isDestroyed)
    }
}
