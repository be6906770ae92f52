/*
 * Tests sharing a project as a text code, a code file, a chart package file and QR pages, and
 * receiving it back through paste, file picker, camera scan and typed text, all through
 * MainActivity. Test charts are saved into the activity's own store, so the share screens see
 * them. Shared files are resolved through the FileProvider and compared with what Mzc1Codec,
 * ChartPackage and QrCode produce for the same project. Received codes become unconfirmed drafts,
 * compared with the source chart by assertSameChart. The camera test registers a camera on the
 * shadow CameraManager and hands built frames straight to the screen's analyzer. The error tests
 * assemble code texts by hand around CRC32 checksums.
 */
package com.belrarel.maozhizhi.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.CameraController
import androidx.camera.view.PreviewView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.belrarel.maozhizhi.MainActivity
import com.belrarel.maozhizhi.forgetLibraryCaches
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.ChartBlock
import com.belrarel.maozhizhi.domain.ChartPackage
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.Mzc1Codec
import com.belrarel.maozhizhi.domain.PatternSection
import com.belrarel.maozhizhi.domain.ReadingRules
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.recognition.QrCode
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Issue 7: sharing a project by code, file and QR pages, and receiving it back, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The running activity, through which the shadow, content resolver and system services are
     * reached.
     */
    private val app get() = rule.activity

    @Before
    fun forgetCaches() = forgetLibraryCaches()

    // CameraX, too, keeps one provider per process, with the cameras of the test that started it.
    @After
    fun shutDownCameraX() { ProcessCameraProvider.shutdown().get() }

    /**
     * Reads MainActivity's private "store" field by reflection, so the test saves into and reads
     * from the same store the screens use. This fails if the field is absent.
     */
    private fun store() = MainActivity::class.java.getDeclaredField("store").apply { isAccessible = true }.get(app) as ProjectStore

    /** Two blocks, three sections and non-default rules; wide and random enough for several QR pages. */
    private fun chart(name: String, stitches: String = "KP", width: Int = 40, rows: Int = 60, circular: Boolean? = true): KnittingProject {
        // A fixed seed gives the same cells on every run, so the code and its page count stay the
        // same.
        val random = Random(7)
        // Every cell draws one code from the stitches string, and fromCode must know each code or
        // !! throws. All cells are marked reviewed.
        val blocks = listOf("Body", "Yoke").map { title ->
            ChartBlock(name = title, firstPrintedRow = 3, cells = List(rows) { List(width) { Cell(Stitch.fromCode(stitches[random.nextInt(stitches.length)])!!, reviewed = true) } })
        }
        // Three sections: Body rows 1–rows twice, Yoke rows 2–rows/2 three times, and Body row 2
        // once. With 24 rows this makes 48 + 33 + 1 = 82 worked rows.
        val sections = listOf(PatternSection(blockID = blocks[0].id, firstRow = 1, lastRow = rows, repeats = 2),
            PatternSection(blockID = blocks[1].id, firstRow = 2, lastRow = rows / 2, repeats = 3), PatternSection(blockID = blocks[0].id, firstRow = 2, lastRow = 2, repeats = 1))
        val project = KnittingProject(name = name, blocks = blocks, sections = sections, rules = ReadingRules(false, false, false, circular = circular))
        // Saving runs on the UI thread, where the store is used by the screens.
        rule.runOnUiThread { store().save(project) }
        return project
    }

    /**
     * Waits up to 30 seconds for a node with this tag. The share screen's QR is checked with this
     * wait before anything is read from it.
     */
    private fun waitFor(tag: String) = rule.waitUntil(30_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the share screen from the project's menu on the home list and waits for its QR.
     */
    private fun share(name: String) {
        rule.onNodeWithContentDescription("More actions for $name").performScrollTo().performClick()
        rule.onNodeWithText("Share link").performClick()
        waitFor("transfer.qr")
    }

    /** The chooser is the host: the files its send intent carries, each resolved through the FileProvider. */
    private fun shared(button: String): List<File> {
        rule.onNodeWithTag(button).performScrollTo().performClick()
        // The tap may start the chooser later, so the test polls the shadow until an intent is
        // recorded.
        rule.waitUntil(30_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Without the read-grant flag, the receiving app could not open the content URIs.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Several files arrive as a URI list, and a single file as one URI. The elvis falls back
        // to the single form.
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            ?: listOf(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)
        return uris.map { uri ->
            assertEquals("com.belrarel.maozhizhi.files", uri.authority)
            // The provider's display name locates the file under cacheDir/share, and its reported
            // size must equal that file's length.
            app.contentResolver.query(uri, null, null, null, null)!!.use {
                it.moveToFirst()
                File(app.cacheDir, "share/" + it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))).apply {
                    assertEquals(length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
                }
            }
        }
    }

    private fun openReceive() {
        // Closes the share screen, then opens the receive screen from the add-chart menu.
        rule.onNodeWithTag("transfer.done").performClick()
        rule.onNodeWithContentDescription("Add chart").performClick()
        rule.onNodeWithText("Import chart code").performClick()
    }

    /** Imports the checked code and returns the draft, which opens in review. */
    private fun importDraft(): KnittingProject {
        // Ids taken before the import identify the new project. single fails unless exactly one
        // was added.
        val before = store().projects.value.map { it.id }.toSet()
        rule.onNodeWithTag("receive.import").performClick()
        rule.onNodeWithText("Check your chart").assertExists()
        return store().projects.value.single { it.id !in before }.also { assertFalse(it.isConfirmed) }
    }

    private fun assertSameChart(expected: KnittingProject, actual: KnittingProject) {
        assertEquals(expected.name, actual.name)
        assertEquals(expected.blocks.map { b -> Triple(b.name, b.firstPrintedRow, b.cells.map { r -> r.map { it.stitch } }) },
            actual.blocks.map { b -> Triple(b.name, b.firstPrintedRow, b.cells.map { r -> r.map { it.stitch } }) })
        // Sections are compared by block position, because the draft's blocks get new ids.
        fun sections(p: KnittingProject) = p.sections.map { s -> listOf(p.blocks.indexOfFirst { it.id == s.blockID }, s.firstRow, s.lastRow, s.repeats, s.restartStitches, s.startNote) }
        assertEquals(sections(expected), sections(actual))
        // The draft's rules always come back unconfirmed, so the expected rules are compared with
        // confirmed set to false.
        assertEquals(expected.rules.copy(confirmed = false), actual.rules)
    }

    @Test
    fun shareShowsCopiesTheCodeAndItsQrPagesAndSharesTheFiles() {
        val project = chart("Big blanket")
        // The test's own payload is the reference. It must need more than one text for the paging
        // checks.
        val code = Mzc1Codec.payload(project)
        assertTrue(code.texts.size > 1)
        share("Big blanket")
        rule.onNodeWithTag("transfer.page").assertExists().assertTextEquals("Page 1 of ${code.texts.size}")
        rule.onNodeWithText("Scan all ${code.texts.size} pages, in any order.").assertExists()
        // Paging forward shows the second page of the same count.
        rule.onNodeWithTag("transfer.nextPage").performScrollTo().performClick()
        rule.onNodeWithTag("transfer.page").assertTextEquals("Page 2 of ${code.texts.size}")
        rule.onNodeWithTag("transfer.copy").performScrollTo().performClick()
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        // The clipboard holds the whole code, not just the page on screen.
        assertEquals(code.text, clip)
        rule.onNodeWithTag("transfer.message").assertTextEquals("Code copied")
        // The QR images are the pages shown, in page order; each reads back as its text of the code.
        val pages = shared("transfer.shareQr")
        // One PNG per page, in page order, each decoding to that page's text.
        assertEquals(code.texts, pages.map { QrCode.decode(it.readBytes()) })
        assertEquals(listOf("Big-blanket.mzc1.txt"), shared("transfer.shareCode").map { it.name })
        // The shared code file holds the same text as the clipboard.
        assertEquals(clip, File(app.cacheDir, "share/Big-blanket.mzc1.txt").readText())
        val chartFile = shared("transfer.shareChart").single()
        assertEquals("Big-blanket.maozhizhi.json", chartFile.name)
        // The package file decodes to exactly what ChartPackage exports for this project from the
        // same store.
        assertEquals(ChartPackage.export(project, store()), ChartPackage.decode(chartFile.readBytes()))
    }

    @Test
    fun shareOpensFromTheWorkbenchAndFromSettings() {
        // The example opens in the workbench, whose menu offers sharing.
        rule.onNodeWithText("Yokota hat (example)").performScrollTo().performClick()
        rule.onNodeWithTag("work.menu").performClick()
        rule.onNodeWithText("Share chart").performClick()
        assertSharing("Yokota hat (example)")
        rule.onNodeWithText("Scan this QR code with the other phone.").assertExists()
        rule.onNodeWithTag("transfer.done").performClick()
        // Back from the workbench returns to the home screen, where Settings is reachable.
        rule.runOnUiThread { app.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Share projects").performScrollTo().performClick()
        // The project list opens in a dialog, so the match is limited to nodes under it.
        rule.onNode(hasText("Sophie scarf (example)") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        assertSharing("Sophie scarf (example)")
    }

    private fun assertSharing(name: String) {
        waitFor("transfer.qr")
        // The code node's text parts are joined and must equal the payload made from the stored
        // project.
        assertEquals(Mzc1Codec.payload(store().projects.value.single { it.name == name }).text,
            rule.onNodeWithTag("transfer.code").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString())
    }

    @Test
    fun aCodeCopiedAndPastedBackImportsTheSameChartAsADraft() {
        // A smaller chart with four stitch codes: 12 wide and 24 rows, which the summary shows as
        // 82 worked rows.
        val project = chart("Round trip", "KPOL", width = 12, rows = 24)
        share("Round trip")
        rule.onNodeWithTag("transfer.copy").performScrollTo().performClick()
        openReceive()
        rule.onNodeWithTag("receive.paste").performClick()
        rule.onNodeWithText("Chart: Round trip").assertExists()
        rule.onNodeWithText("12 stitches × 82 rows").assertExists()
        // Two blocks and the three sections chart() always builds.
        rule.onNodeWithText("2 blocks · 3 sections").assertExists()
        // A circular chart with increases needs a later package version than the first format.
        rule.onNodeWithTag("receive.warningLegacy").assertDoesNotExist()
        assertSameChart(project, importDraft())
    }

    @Test
    fun anOpenedCodeFileShowsItsWarningsAndImports() {
        // With no circular setting and only these stitch codes, the chart maps to package version
        // 1.
        val project = chart("With unknowns", "KPU", width = 10, rows = 10, circular = null)
        assertEquals(1, ChartPackage.versionFor(project))
        share("With unknowns")
        val file = shared("transfer.shareCode").single()
        openReceive()
        // The system picker is the host: it answers with a file far past the largest package, then
        // with the code file.
        fun pick(uri: Uri) {
            rule.onNodeWithTag("receive.file").performClick()
            // The picker request is taken from the shadow, and its result is delivered as if the
            // user chose a file.
            val picked = shadowOf(app).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.intent.action)
            rule.runOnUiThread { shadowOf(app).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        }
        pick(OversizedFile("big.txt").uri)
        // The oversized file is refused before the real code file is tried.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("This chart is too large to import.").fetchSemanticsNodes().isNotEmpty() }
        pick(Uri.fromFile(file))
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("receive.summary").fetchSemanticsNodes().isNotEmpty() }
        // The chart has unknown cells, so the summary warns about them.
        rule.onNodeWithTag("receive.warningUnknown").assertExists()
        // A plain chart is package version 1, the first chart format.
        rule.onNodeWithTag("receive.warningLegacy").assertExists()
        assertSameChart(project, importDraft())
    }

    /** A back camera that CameraX accepts; it never delivers frames, the test hands them to the analyzer. */
    private fun standInCamera() {
        // Back-facing, backward-compatible, LIMITED level, sensor turned 90 degrees, with three
        // output sizes offered in YUV and in the private format.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                listOf(Size(320, 240), Size(640, 480), Size(1280, 720)).forEach { addOutputSize(ImageFormat.YUV_420_888, it); addOutputSize(ImageFormat.PRIVATE, it) }
            }.build())
        }
        // Registered as camera "0" on the shadow CameraManager, where CameraX finds it when it
        // binds.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** A 1280 × 720 luminance (Y) frame of a QR page image seen at some distance: the page box-filtered to side × side, on grey. */
    private fun frame(png: ByteArray, side: Int): ImageProxy {
        // The page is read as a square of its width, so the PNG must be square.
        val page = BitmapFactory.decodeByteArray(png, 0, png.size)
        val px = page.width
        val pixels = IntArray(px * px).also { page.getPixels(it, 0, px, 0, 0, px, px) }
        val (w, h) = 1280 to 720
        // The frame starts as uniform mid grey, value 128, around the page.
        val y = ByteArray(w * h) { 128.toByte() }
        // Each output pixel averages a block of source pixels. max(x0 + 1, …) keeps at least one
        // pixel when side exceeds the page width, so a small page is enlarged by repetition.
        for (row in 0 until side) for (column in 0 until side) {
            val x0 = column * px / side; val x1 = maxOf(x0 + 1, (column + 1) * px / side)
            val y0 = row * px / side; val y1 = maxOf(y0 + 1, (row + 1) * px / side)
            var sum = 0
            // Only the red channel is summed, and it is read as the pixel's brightness.
            for (j in y0 until y1) for (i in x0 until x1) sum += Color.red(pixels[j * px + i])
            // The page is centred: with side 700 the offsets are (1280 − 700) / 2 = 290 across and
            // (720 − 700) / 2 = 10 down. side must stay at or below 720. toByte keeps values over
            // 127 as their low eight bits.
            y[(row + (h - side) / 2) * w + column + (w - side) / 2] = (sum / ((x1 - x0) * (y1 - y0))).toByte()
        }
        // A single Y plane, one byte per pixel, with rows w bytes apart.
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        }
        return object : ImageProxy {
            override fun close() = Unit
            override fun getCropRect() = Rect(0, 0, w, h)
            override fun setCropRect(rect: Rect?) = Unit
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getHeight() = h
            override fun getWidth() = w
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
            /**
             * Asking for image info throws, so these frames suit only an analyzer that never reads
             * it.
             */
            override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
            override fun getImage() = null
        }
    }

    @Test
    fun scannedQrPagesMergeInAnyOrderAndImport() {
        // Another chart with 100 rows gives a code whose first page belongs to a different code.
        val other = Mzc1Codec.payload(chart("Other", width = 40, rows = 100))
        val project = chart("Scanned")
        share("Scanned")
        val pages = shared("transfer.shareQr").map { it.readBytes() }
        val otherPage = QrCode.png(QrCode.encodeHighRes(other.texts[0]))
        standInCamera()
        // The camera feature and permission must both be in place before the scan button opens the
        // camera.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        openReceive()
        rule.onNodeWithTag("receive.scan").performClick()
        // Walks the view tree depth first and returns the first PreviewView found.
        fun preview(view: View): PreviewView? = view as? PreviewView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { preview(group.getChildAt(it)) } }
        // The device stand-in hands its frames to the analyzer the screen set on its camera controller:
        // a few frames per page, held at different distances (not every frame has a readable QR).
        val field = CameraController::class.java.getDeclaredField("mAnalysisAnalyzer").apply { isAccessible = true }
        var analyzer: ImageAnalysis.Analyzer? = null
        // Polls until the controller's private analyzer field is set.
        rule.waitUntil(10_000) { analyzer = preview(app.window.decorView)?.controller?.let { field.get(it) as ImageAnalysis.Analyzer? }; analyzer != null }
        // Four distances per page: 480, 560, 640 and 700 pixels wide.
        fun show(png: ByteArray) = listOf(480, 560, 640, 700).forEach { analyzer!!.analyze(frame(png, it)) }
        // Page index 1 is scanned first, showing that order is free.
        show(pages[1])
        rule.onNodeWithTag("receive.scanProgress").assertTextEquals("1 of ${pages.size} pages scanned")
        show(otherPage)
        rule.onNodeWithText("This page belongs to a different code.").assertExists()
        (pages.indices - 1).reversed().forEach { show(pages[it]) }
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("receive.summary").fetchSemanticsNodes().isNotEmpty() }
        // Once all pages are read, the camera view closes and the summary shows.
        rule.onNodeWithTag("receive.camera").assertDoesNotExist()
        assertSameChart(project, importDraft())
    }

    @Test
    fun deniedPermissionAndMissingCameraShowTheirMessages() {
        rule.onNodeWithContentDescription("Add chart").performClick()
        rule.onNodeWithText("Import chart code").performClick()
        rule.onNodeWithTag("receive.scan").performClick()
        // Without the camera feature, scanning shows the unavailable message without asking for
        // permission.
        rule.onNodeWithText("Camera unavailable").assertExists()
        rule.onNodeWithText("Done").performClick()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        rule.onNodeWithTag("receive.scan").performClick()
        // With the feature present, the screen asks for exactly the camera permission.
        val request = shadowOf(app).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Delivers a denial for that request, which brings up the access-needed message.
        rule.runOnUiThread { app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        rule.onNodeWithText("Camera access needed").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        // Allowed, but the device has no camera: the controller fails to open one.
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithTag("receive.scan").performClick()
        // Permission is now granted, but no camera is registered, so the controller's failure
        // shows as unavailable.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Camera unavailable").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("receive.camera").assertDoesNotExist()
    }

    // Error paths: a text typed into the receive screen and checked shows the message Errors.kt maps.

    private val code by lazy { Mzc1Codec.payload(KnittingProject.sample("Errors")).texts.single() }

    /**
     * Eight lowercase hex digits of the CRC32, zero-padded.
     */
    private fun crc(bytes: ByteArray) = "%08x".format(CRC32().apply { update(bytes) }.value)

    /** A code text whose page checksum holds. */
    private fun text(header: String, data: String) = "MZC1:$header:${crc("$header:$data".toByteArray())}:$data"

    /** A one-page code around any deflated bytes. */
    private fun codeOf(bytes: ByteArray, version: Int = 1) = text("$version:1/1:${crc(bytes)}", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes))

    /**
     * DeflaterOutputStream writes the zlib format. use closes the stream, which finishes the
     * output before the bytes are taken.
     */
    private fun deflate(json: String) = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(json.toByteArray()) } }.toByteArray()

    /**
     * The sample project exported and encoded as package JSON text, which the structural error
     * cases edit.
     */
    private val samplePackage by lazy { ChartPackage.encode(ChartPackage.export(KnittingProject.sample("Broken"), store())).decodeToString() }

    /**
     * Opens the receive screen once. Each text then replaces the field and is checked, must not
     * produce a summary, and yields the joined texts under the error node.
     */
    private fun errorsFor(vararg texts: String): List<String> {
        rule.onNodeWithContentDescription("Add chart").performClick()
        rule.onNodeWithText("Import chart code").performClick()
        return texts.map { text ->
            rule.onNodeWithTag("receive.code").performTextReplacement(text)
            rule.onNodeWithTag("receive.check").performClick()
            rule.onNodeWithTag("receive.summary").assertDoesNotExist()
            rule.onAllNodes(hasAnyAncestor(hasTestTag("receive.error"))).fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.joinToString()
        }
    }

    @Test
    fun emptyTextAndNoChartCode() {
        // Blank input and plain text give different messages.
        assertEquals(listOf("Paste a chart code first.", "This isn't a valid chart code."), errorsFor("  \n ", "hello"))
    }

    @Test
    fun aDamagedCodeFailsItsChecksum() {
        // Changing the final character alters the data, so the page checksum no longer holds.
        assertEquals(listOf("This code is damaged. Copy or scan it again."), errorsFor(code.dropLast(1) + (if (code.last() == 'A') 'B' else 'A')))
    }

    @Test
    fun aNewerCodeFormatOrPackageVersionAsksForAnUpdate() {
        // An unknown prefix and a package version of 7 both ask for an update.
        assertEquals(List(2) { "This code needs a newer version of the app. Please update and try again." },
            errorsFor(code.replaceFirst("MZC1", "MZC2"), codeOf(deflate(samplePackage), version = 7)))
    }

    @Test
    fun missingMismatchedOrConflictingPagesFail() {
        val pages = Mzc1Codec.payload(chart("Several pages")).texts
        // Page 1 again, with other data that passes its own checksum.
        val conflicting = pages[0].split(':').let { text("${it[1]}:${it[2]}:${it[3]}", it[5].reversed()) }
        // Three failures: the first page is missing, a page from another code is mixed in, and
        // page 1 arrives twice with different data.
        assertEquals(List(3) { "Some parts of this code are missing or don't belong together." },
            errorsFor(pages.drop(1).joinToString("\n"), (pages + code).joinToString(" "), (pages + conflicting).joinToString("\n")))
    }

    @Test
    fun structuralErrorsInsideACode() {
        // Bytes that are not deflated, a section ending at row 25 of a 24-row block, and a source
        // image field added to the package each give their own message.
        assertEquals(listOf("The chart data is incomplete or inconsistent.", "Couldn't read the chart grid.",
            "This code contains images from an older version and can't be imported."),
            errorsFor(codeOf("not deflated".toByteArray()), codeOf(deflate(samplePackage.replace("\"lastRow\":24", "\"lastRow\":25"))),
                codeOf(deflate(samplePackage.replaceFirst("{", "{\"sourceImageBase64\":\"AAAA\",")))))
    }
}
