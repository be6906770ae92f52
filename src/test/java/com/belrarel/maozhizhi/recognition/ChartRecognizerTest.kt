package com.belrarel.maozhizhi.recognition

import com.belrarel.maozhizhi.domain.ChartBlock
import com.belrarel.maozhizhi.domain.Stitch
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartRecognizerTest {
    /** Chart rows bottom-up, as recognize returns them: P is a horizontal bar, K an empty cell. */
    private val chart = listOf("KPKKPK", "PKKPKK", "KKPKKP", "PKPKPK")

    private fun drawnChart(cell: Int = 40): ByteArray {
        val columns = chart[0].length; val rows = chart.size
        val image = BufferedImage(columns * cell + 1, rows * cell + 1, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, image.width, image.height); g.color = Color.BLACK
        for (c in 0..columns) g.fillRect(c * cell, 0, 1, image.height)
        for (r in 0..rows) g.fillRect(0, r * cell, image.width, 1)
        chart.forEachIndexed { chartRow, row ->
            val top = (rows - 1 - chartRow) * cell
            row.forEachIndexed { c, code -> if (code == 'P') g.fillRect(c * cell + cell / 5, top + cell * 2 / 5, cell * 3 / 5, cell / 7) }
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    fun recognizesTheDrawnGrid() {
        val bitmap = ChartRecognizer.decodeSampled(drawnChart())
        val corners = ChartBlock.defaultCorners()
        assertEquals(6 to 4, ChartRecognizer.guessGrid(bitmap, corners))
        val result = ChartRecognizer.recognize(bitmap, corners, 6, 4)
        assertEquals(chart, result.cells.map { row -> row.joinToString("") { it.stitch.code.toString() } })
        assertEquals(Stitch.PURL, result.cells[0][1].stitch)
        assertEquals(listOf<Byte>(-119, 80, 78, 71), result.png.take(4))
    }
}
