/*
 * Imports chart package files into the running app and checks what the user sees. Files arrive
 * three ways: through the home picker, through a VIEW intent at start, and through VIEW and SEND
 * intents sent while the activity runs. An empty compose rule with a Robolectric
 * ActivityController lets each test start MainActivity with its own intent and deliver new ones
 * later; start must run first, because controller, store and pick all depend on it. Files are
 * content uris whose streams come from the shadow content resolver. The tests check the saved
 * projects, the error dialog or toast for each bad file, that failures leave the store unchanged,
 * and the path from preview through full chart and review to knitting.
 */
package com.belrarel.maozhizhi.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.belrarel.maozhizhi.MainActivity
import com.belrarel.maozhizhi.data.ProjectStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
// A window wider than 320dp makes a text field in a dialog never idle under Robolectric.
@Config(qualifiers = "h891dp")
class PackageImportTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by start; store() and pick read the activity through it.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * setup takes the activity through create, start and resume, so the intent is handled as at a
     * real launch.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { controller = it }.setup().get()

    private fun store() = MainActivity::class.java.getDeclaredField("store").apply { isAccessible = true }.get(controller.get()) as ProjectStore

    /**
     * A black PNG of the given size, Base64-encoded as the package format embeds images.
     */
    private fun png(width: Int, height: Int): String = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray().let(Base64.getEncoder()::encodeToString)

    // A package with two charts, a source image and a corrected image.
    private fun packageJson(name: String = "Lace cowl") = JSONObject()
        .put("format", "maozhizhi.chart").put("version", 1).put("name", name).put("note", "Row 3 was hard to read.")
        .put("sourceImageBase64", png(60, 40))
        .put("blocks", JSONArray()
            .put(JSONObject().put("name", "Body").put("firstPrintedRow", 1).put("rows", JSONArray(listOf("KPKP", "PKPK", "KKPP")))
                .put("correctedImageBase64", png(40, 30)))
            .put(JSONObject().put("name", "Edge").put("firstPrintedRow", 5).put("rows", JSONArray(listOf("KKKK", "PPPP")))))
        .put("sections", JSONArray()
            .put(JSONObject("""{"block":0,"firstRow":1,"lastRow":3,"repeats":2}"""))
            .put(JSONObject("""{"block":1,"firstRow":1,"lastRow":2,"repeats":1}""")))
        .put("rules", JSONObject("""{"frontView":true,"firstRowRightSide":true,"firstRowRightToLeft":true}"""))
        .toString()

    // The file as another app's document provider hands it over: a content uri the resolver opens.
    private fun file(name: String, bytes: ByteArray): Uri {
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        // Each open of the uri reads the cached file from the start.
        return Uri.parse("content://com.example.files/document/$name").also { uri ->
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        }
    }

    /**
     * Polls for up to 5 s, because the import finishes asynchronously after the intent or picker
     * result.
     */
    private fun awaitText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    // Home menu -> "Open downloaded file"; the system picker is the host, so the test answers the
    // OpenDocument request with the uri.
    private fun pick(uri: Uri) {
        rule.onNodeWithContentDescription("Add chart").performClick()
        rule.onNodeWithText("Open downloaded file").performClick()
        // The picker request must be an ACTION_OPEN_DOCUMENT; the test then answers it with the
        // uri as a successful result.
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun pickingAFileFromHomeImportsAndOpensIt() {
        start()
        pick(file("cowl.maozhizhi.json", packageJson().toByteArray()))
        awaitText("Chart preview")
        rule.onNodeWithText("Lace cowl").assertIsDisplayed()
        // Both blocks are kept, in package order.
        assertEquals(listOf("Body", "Edge"), store().projects.value.first { it.name == "Lace cowl" }.blocks.map { it.name })
    }

    @Test
    fun viewAndSendIntentsImportAtStartAndWhileRunning() {
        start(Intent(Intent.ACTION_VIEW, file("a.maozhizhi.json", packageJson("Viewed").toByteArray())))
        awaitText("Chart preview")
        rule.onNodeWithText("Viewed").assertIsDisplayed()
        // Delivers a SEND intent to the running activity, with the file as its stream extra.
        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("b.maozhizhi.json", packageJson("Sent").toByteArray())))
        awaitText("Sent")
        controller.newIntent(Intent(Intent.ACTION_VIEW, file("c.maozhizhi.json", packageJson("Viewed again").toByteArray())))
        awaitText("Viewed again")
        // The seeded examples are samples and are left out, leaving exactly the three imports.
        assertEquals(setOf("Viewed", "Sent", "Viewed again"), store().projects.value.filter { !it.isSample }.map { it.name }.toSet())
    }

    @Test
    fun aBadPickedFileShowsItsMessageOnHome() {
        start()
        val badCorners = JSONObject(packageJson()).apply {
            // Four equal points give a quad with no area, which the import refuses with the
            // corners message.
            getJSONArray("blocks").getJSONObject(1).put("sourceRowCorners", JSONArray("[[{\"x\":0,\"y\":0},{\"x\":0,\"y\":0},{\"x\":0,\"y\":0},{\"x\":0,\"y\":0}]]"))
        }
        // "%%%" is not valid Base64, so the source image fails to decode.
        val badImage = JSONObject(packageJson()).put("sourceImageBase64", "%%%")
        val cases = listOf(
            Uri.fromFile(File(app.cacheDir, "gone.maozhizhi.json")) to "This isn't a valid chart code.",
            OversizedFile("big.maozhizhi.json").uri to "This chart is too large to import.",
            file("text.maozhizhi.json", "knit 2, purl 2".toByteArray()) to "Couldn't read the chart grid.",
            file("corners.maozhizhi.json", badCorners.toString().toByteArray()) to "Couldn't find the chart's corners. Adjust them and try again.",
            file("image.maozhizhi.json", badImage.toString().toByteArray()) to "Couldn't read the image.",
        )
        for ((uri, message) in cases) {
            pick(uri)
            awaitText(message)
            rule.onNodeWithText("Couldn't open this chart").assertIsDisplayed()
            rule.onNodeWithText("Done").performClick()
        }
        // After all five failures only the three examples remain.
        assertEquals(3, store().projects.value.size)
        // Nothing is left in the store's folder but projects.json, so no images from the failed
        // imports were written.
        assertEquals(listOf("projects.json"), store().root.list()!!.toList())
    }

    @Test
    fun aBadFileSentToTheAppShowsTheFailedToast() {
        // Unreadable at start, oversized and invalid while running: each shows one more toast.
        start(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(app.cacheDir, "gone.maozhizhi.json"))))
        // waitForIdle runs the main looper, where the import's coroutine ends.
        fun awaitToast(count: Int) = rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.shownToastCount() == count && ShadowToast.getTextOfLatestToast() == "Couldn't open this chart" }
        awaitToast(1)
        val big = OversizedFile("big.maozhizhi.json")
        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, big.uri))
        awaitToast(2)
        // Reading stops just past the limit instead of holding the whole file.
        assertEquals(32_000_001L, big.handedOut)
        controller.newIntent(Intent(Intent.ACTION_VIEW, file("text.maozhizhi.json", "knit 2, purl 2".toByteArray())))
        awaitToast(3)
        // None of the three bad files was saved.
        assertEquals(3, store().projects.value.size)
    }

    @Test
    fun previewShowsChartsRowsAndFullChartThenEditsOrContinues() {
        start(Intent(Intent.ACTION_VIEW, file("a.maozhizhi.json", packageJson().toByteArray())))
        awaitText("Chart preview")
        rule.onNodeWithText("Row 3 was hard to read.").assertIsDisplayed()
        // Block picker and the aligned row beside the corrected source image.
        rule.onNodeWithText("Printed row 1").performScrollTo().assertIsDisplayed()
        rule.onNodeWithContentDescription("Row in the original image").assertExists()
        rule.onNodeWithContentDescription("Next row").performScrollTo().performClick()
        rule.onNodeWithText("Printed row 2").assertIsDisplayed()
        rule.onNodeWithText("Edge").performScrollTo().performClick()
        // Choosing Edge jumps to its first printed row, 5.
        rule.onNodeWithText("Printed row 5").assertIsDisplayed()
        rule.onNodeWithText("Original image").performScrollTo().performClick()
        rule.onNodeWithText("Done").performClick()
        // The full chart opens over the preview and closes back to it.
        rule.onNodeWithText("Full chart").performScrollTo().performClick()
        rule.onNodeWithTag("chart.full").assertIsDisplayed()
        // The header shows the package name and its section count.
        rule.onNodeWithText("Lace cowl · 2 sections").assertIsDisplayed()
        // The header's back arrow.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Lace cowl · 2 sections"))).performClick()
        rule.onNodeWithTag("chart.full").assertDoesNotExist()
        rule.onNodeWithText("Edit chart").performScrollTo().performClick()
        // Edit chart opens the review screen for the imported project.
        rule.onNodeWithText("Review chart").assertIsDisplayed()
        // From review the full chart is the route preview/{id}; closing it pops back to review.
        rule.onNodeWithText("Full chart").performScrollTo().performClick()
        rule.onNodeWithTag("chart.full").assertIsDisplayed()
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Lace cowl · 2 sections"))).performClick()
        rule.onNodeWithText("Review chart").assertIsDisplayed()
        // Back leaves review and returns to the preview.
        controller.get().onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Looks right – start knitting").performClick()
        rule.onNodeWithTag("work.menu").assertIsDisplayed()
        // Confirming from the preview opens the work screen and marks the project confirmed.
        assertEquals(true, store().projects.value.first { it.name == "Lace cowl" }.isConfirmed)
    }
}
