/*
 * Runs the chart recognizer end to end on synthetic images. A known grid is drawn on a sheared
 * white sheet with AWT, encoded as PNG and handed over as bytes with its four normalized corners.
 * The test then checks that decodeSampled, guessGrid and recognize recover the grid, the cells and
 * a rectified PNG. Further tests check the size budget and EXIF rotation in decoding, the failure
 * reason and user message for each kind of failure, the quad geometry helpers, and how
 * replaceRecognizedBlock appends or replaces a block in a project.
 */
package com.belrarel.maozhizhi.recognition

import android.graphics.Bitmap
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.ChartBlock
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.NormalizedPoint
import com.belrarel.maozhizhi.domain.QuadProjection
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.replaceRecognizedBlock
import com.belrarel.maozhizhi.ui.transferErrorMessage
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * Robolectric supplies android.graphics and the app's string resources, so Android bitmaps can be
 * made from ImageIO output.
 */
@RunWith(RobolectricTestRunner::class)
class ChartRecognizerTest {
    /** Chart rows bottom-up, as recognize returns them: P is a horizontal bar, K an empty cell. */
    private val chart = listOf("KPKKPK", "PKKPKK", "KKPKKP", "PKPKPK")
    private fun p(x: Double, y: Double) = NormalizedPoint(x, y)

    /** The chart drawn with 40 px cells, sheared to the right on a larger white sheet. */
    private fun photo(): Pair<ByteArray, List<NormalizedPoint>> {
        // Six columns and four rows of 40 px cells make a 240 × 160 chart on a 400 × 240 sheet.
        val cell = 40; val width = chart[0].length * cell; val height = chart.size * cell
        val sheet = BufferedImage(width + 160, height + 80, BufferedImage.TYPE_INT_RGB)
        val g = sheet.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, sheet.width, sheet.height); g.color = Color.BLACK
        // Maps (x, y) to (x + 0.25y + 40, y + 40): the chart is moved 40 px in and its bottom edge
        // slides 40 px further right than its top.
        val shear = AffineTransform(1.0, 0.0, 0.25, 1.0, 40.0, 40.0)
        g.transform = shear
        // Seven vertical and five horizontal lines, 2 px wide and centred on the cell borders.
        for (c in 0..chart[0].length) g.fillRect(c * cell - 1, -1, 2, height + 2)
        for (r in 0..chart.size) g.fillRect(-1, r * cell - 1, width + 2, 2)
        chart.forEachIndexed { chartRow, row ->
            val top = (chart.size - 1 - chartRow) * cell
            // Each P is a 24 × 6 bar centred in its cell, at x + 8..32 and y + 17..23.
            row.forEachIndexed { c, code -> if (code == 'P') g.fillRect(c * cell + 8, top + 17, 24, 6) }
        }
        // Corners run top-left, top-right, bottom-right, bottom-left, are sheared like the drawing
        // and then divided by the sheet size; for example (240, 160) becomes (320, 200), which is
        // (0.8, 0.833).
        val corners = listOf(0.0 to 0.0, width.toDouble() to 0.0, width.toDouble() to height.toDouble(), 0.0 to height.toDouble()).map { (x, y) ->
            val point = shear.transform(java.awt.geom.Point2D.Double(x, y), null)
            p(point.x / sheet.width, point.y / sheet.height)
        }
        return ByteArrayOutputStream().also { ImageIO.write(sheet, "png", it) }.toByteArray() to corners
    }

    /**
     * Returns the RecognitionException the block throws; the AssertionError from fail is not
     * caught, and the throw after it only gives the try branch a non-Unit type.
     */
    private fun failure(block: () -> Unit): RecognitionException =
        try { block(); fail("no failure"); throw AssertionError() } catch (e: RecognitionException) { e }

    @Test
    fun recognizesTheDrawnGridThroughItsCorners() {
        val (bytes, corners) = photo()
        val bitmap = ChartRecognizer.decodeSampled(bytes)
        // The guess comes back as columns to rows.
        assertEquals(6 to 4, ChartRecognizer.guessGrid(bitmap, corners))
        val result = ChartRecognizer.recognize(bitmap, corners, 6, 4)
        // Each recognized row, turned back into stitch codes, must equal the drawn string at the
        // same index, so recognize also returns rows bottom-up.
        assertEquals(chart, result.cells.map { row -> row.joinToString("") { it.stitch.code.toString() } })
        // The output starts with the PNG file signature.
        assertEquals(listOf<Byte>(-119, 80, 78, 71), result.png.take(4))
        // The rectified image is the chart alone, sized by the longer edges of the quad.
        val rectified = android.graphics.BitmapFactory.decodeByteArray(result.png, 0, result.png.size)
        // Width is the 240 px top edge; height is the sheared left edge from (40, 40) to (80,
        // 200), √(40² + 160²) ≈ 164.9, rounded to 165.
        assertEquals(240 to 165, rectified.width to rectified.height)
    }

    @Test
    fun decodingKeepsTheSizeBudgetAndTheExifOrientation() {
        val wide = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3000, 1000, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // The longer side is scaled to the 1000 px budget: 1000 × 1000 / 3000 = 333.3, which comes
        // out as 333.
        val sampled = ChartRecognizer.decodeSampled(wide, 1000)
        assertEquals(1000 to 333, sampled.width to sampled.height)
        // A 200 × 100 JPEG whose EXIF says "rotate 90°" comes out 100 × 200.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val tiff = byteArrayOf(0x4D, 0x4D, 0, 0x2A, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0)
        val exif = "Exif".toByteArray() + byteArrayOf(0, 0) + tiff
        // A JPEG APP1 segment whose length field counts its own two bytes; one low byte is enough
        // for this short payload.
        val app1 = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), 0, (exif.size + 2).toByte()) + exif
        // The segment is inserted right after the JPEG start marker, ahead of the encoder's own
        // segments.
        val rotated = ChartRecognizer.decodeSampled(jpeg.copyOfRange(0, 2) + app1 + jpeg.copyOfRange(2, jpeg.size))
        assertEquals(100 to 200, rotated.width to rotated.height)
    }

    @Test
    fun eachFailureRaisesItsReasonAndMessage() {
        val context = RuntimeEnvironment.getApplication()
        // Like a device, the legacy graphics host then decodes no bitmap from bytes that hold none.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // A blank bitmap with no lines on it.
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Corners in this order make the edges cross, so the quad is not convex.
        val crossing = listOf(p(0.0, 0.0), p(1.0, 1.0), p(1.0, 0.0), p(0.0, 1.0))
        val cases = listOf(
            failure { ChartRecognizer.decodeSampled("not an image".toByteArray()) } to R.string.transfer_error_image,
            failure { ChartRecognizer.corrected(blank, crossing) } to R.string.transfer_error_corners,
            failure { ChartRecognizer.recognize(blank, ChartBlock.defaultCorners(), 121, 4) } to R.string.transfer_error_grid,
            failure { ChartRecognizer.guessGrid(blank, ChartBlock.defaultCorners()) } to R.string.transfer_error_grid,
        )
        // Unreadable bytes, crossing corners, and a grid that cannot be read or guessed each yield
        // their own reason.
        assertEquals(listOf(RecognitionFailure.UNREADABLE, RecognitionFailure.CORNERS, RecognitionFailure.GRID, RecognitionFailure.GRID), cases.map { it.first.reason })
        // transferErrorMessage must give exactly the resource string paired with each failure.
        cases.forEach { (error, message) -> assertEquals(context.getString(message), transferErrorMessage(context, error)) }
    }

    @Test
    fun quadRulesMapCornersAndRefuseBadQuads() {
        val quad = listOf(p(0.1, 0.2), p(0.9, 0.1), p(0.8, 0.9), p(0.2, 0.7))
        // The corners of the unit square map onto the quad's corners in the same order, so map
        // takes coordinates in the unit square.
        listOf(0.0 to 0.0, 1.0 to 0.0, 1.0 to 1.0, 0.0 to 1.0).forEachIndexed { i, (x, y) ->
            val mapped = QuadProjection.map(x, y, quad)
            assertEquals(quad[i].x, mapped.x, 1e-9); assertEquals(quad[i].y, mapped.y, 1e-9)
        }
        assertTrue(ImageWarp.isConvex(quad))
        // Reversing the corner order flips the winding, which isConvex refuses.
        assertFalse(ImageWarp.isConvex(quad.reversed()))
        // Three collinear corners form no proper quad.
        assertFalse(ImageWarp.isConvex(listOf(p(0.0, 0.0), p(0.5, 0.0), p(1.0, 0.0), p(0.0, 1.0))))
        // This shape is convex, yet a corner outside 0..1 is refused.
        assertFalse(ImageWarp.isConvex(listOf(p(0.0, 0.0), p(1.2, 0.0), p(1.0, 1.0), p(0.0, 1.0))))
        // The longer of each pair of opposite edges, clamped to 1..4000.
        assertEquals(80 to 63, ImageWarp.targetSize(listOf(p(0.0, 0.0), p(0.8, 0.0), p(0.6, 0.6), p(0.2, 0.5)), 100, 100))
        // The full 9000 px frame is clamped to 4000 on each side.
        assertEquals(4000 to 4000, ImageWarp.targetSize(ChartBlock.defaultCorners(), 9000, 9000))
    }

    @Test
    fun recognizedBlocksAreAppendedOrReplaceKeepingTheirId() {
        // A block of the given number of rows, each with three reviewed knit cells.
        fun block(rows: Int) = ChartBlock(name = "B", cells = List(rows) { List(3) { Cell(Stitch.KNIT, reviewed = true) } })
        val project = KnittingProject.sample("S")
        val original = project.blocks[0]
        // A null id appends the block and adds a section covering its rows 1..5 once.
        project.replaceRecognizedBlock(null, block(5))
        assertEquals(2, project.blocks.size)
        assertEquals(listOf(1, 5, 1), project.sections[1].let { listOf(it.firstRow, it.lastRow, it.repeats) })
        project.completedRows = 100
        // Replacing keeps the original id and firstPrintedRow; the 7 on the new block is ignored.
        project.replaceRecognizedBlock(original.id, block(12).apply { firstPrintedRow = 7 })
        assertEquals(original.id, project.blocks[0].id)
        assertEquals(original.firstPrintedRow, project.blocks[0].firstPrintedRow)
        assertEquals(12, project.blocks[0].cells.size)
        // The sample's section 1..24 is clamped to the new 12 rows; progress to the new total.
        assertEquals(1 to 12, project.sections[0].let { it.firstRow to it.lastRow })
        // The new total is the 12-row section repeated 4 times plus the appended 5-row section, 53
        // rows, so the earlier progress of 100 is clamped to 53.
        assertEquals(12 * 4 + 5, project.completedRows)
        // A replaced block leaves the project unconfirmed.
        assertFalse(project.isConfirmed || project.rules.confirmed)
        // An unknown id is refused with IllegalArgumentException.
        try { project.replaceRecognizedBlock("missing", block(2)); fail() } catch (_: IllegalArgumentException) { }
    }
}
