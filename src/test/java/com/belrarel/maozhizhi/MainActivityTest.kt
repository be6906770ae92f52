/*
 * Launches MainActivity through a Compose rule, then checks that the three seeded example projects
 * appear on screen and are stored as confirmed samples.
 */
package com.belrarel.maozhizhi

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndListsTheSeededExamples() {
        for (name in listOf("Guernsey scarf (example)", "Yokota hat (example)", "Sophie scarf (example)")) {
            // Substring matching lets a node whose text holds more than the bare name still match.
            rule.onNodeWithText(name, substring = true).assertIsDisplayed()
        }
        // A fresh ProjectStore built from the activity must see the seeded projects.
        val store = com.belrarel.maozhizhi.data.ProjectStore(rule.activity)
        // Being present is not enough: each of the three must also be marked a sample and be
        // confirmed.
        assertEquals(3, store.projects.value.count { it.isSample && it.isConfirmed })
    }
}
