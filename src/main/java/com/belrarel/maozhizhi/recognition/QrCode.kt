/*
 * Makes QR bitmaps from text and reads text back from bitmaps, encoded image bytes or a camera
 * luminance plane, all with ZXing in memory. encodeHighRes draws the module matrix itself at
 * medium error correction with a four-module quiet zone. encode instead lets QRCodeWriter render a
 * low-correction symbol with a one-module margin. Both decoders binarise a luminance source with
 * HybridBinarizer and run MultiFormatReader with TRY_HARDER, returning null on any exception.
 */
package com.belrarel.maozhizhi.recognition

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream

/** QR 编解码，均在本地内存中完成。 */
object QrCode {
    fun encodeHighRes(text: String): Bitmap {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        val qr = com.google.zxing.qrcode.encoder.Encoder
            .encode(text, ErrorCorrectionLevel.M, hints)
        val m = qr.matrix
        val n = m.width
        if (n <= 0) throw IllegalArgumentException("empty QR")
        val quiet = 4
        val total = n + quiet * 2
        val target = 1024
        // Picks a whole-pixel module size that reaches about 1024 px and is never below 8. A
        // 21-module symbol gives total 29, ceil(1024/29) = 36 and a 1044 px image. A 177-module
        // symbol gives ceil(1024/185) = 6, which is raised to 8.
        val scale = kotlin.math.max(8, kotlin.math.ceil(target.toDouble() / total).toInt())
        val px = total * scale
        val pixels = IntArray(px * px) { Color.WHITE }
        for (y in 0 until n) for (x in 0 until n) {
            // ByteMatrix cells hold bytes, and 1 marks a dark module; light modules keep the white
            // fill.
            if (m[x, y].toInt() == 1) {
                val ox = (x + quiet) * scale
                val oy = (y + quiet) * scale
                for (yy in 0 until scale) {
                    val row = (oy + yy) * px + ox
                    // Each pass paints one row of the module's scale-by-scale square.
                    java.util.Arrays.fill(pixels, row, row + scale, Color.BLACK)
                }
            }
        }
        return Bitmap.createBitmap(pixels, px, px, Bitmap.Config.ARGB_8888)
    }

    fun encode(text: String, size: Int = 640): Bitmap {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // The returned BitMatrix is already rendered to the requested size, so each matrix cell
        // becomes one pixel.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val w = m.width
        val h = m.height
        val px = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            px[y * w + x] = if (m.get(x, y)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    fun decode(source: Bitmap): String? {
        val px = IntArray(source.width * source.height)
        source.getPixels(px, 0, source.width, 0, 0, source.width, source.height)
        val src = RGBLuminanceSource(source.width, source.height, px)
        val bmp = BinaryBitmap(HybridBinarizer(src))
        return try {
            MultiFormatReader().apply {
                setHints(mapOf(DecodeHintType.TRY_HARDER to true))
            }.decode(bmp).text
        } catch (e: Exception) {
            // Not finding a code and any other decode error both end here as null.
            null
        }
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, and that null passes straight
     * through.
     */
    fun decode(bytes: ByteArray): String? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { decode(it) }

    /** 从亮度（Y）平面识别；尺寸无效或数据不足时返回 null。 */
    fun decodeLuminance(y: ByteArray, rowStride: Int, width: Int, height: Int): String? {
        if (width <= 0 || height <= 0 || rowStride < width || y.size < rowStride * height) return null
        // Copies exactly rowStride*height bytes and drops any trailing buffer data. The source
        // then reads rows rowStride apart and crops them to width, so a stride of 1088 with width
        // 1080 skips 8 padding bytes per row.
        val copy = y.copyOf(rowStride * height)
        val src = PlanarYUVLuminanceSource(copy, rowStride, height, 0, 0, width, height, false)
        return try {
            MultiFormatReader().apply {
                setHints(mapOf(DecodeHintType.TRY_HARDER to true))
            }.decode(BinaryBitmap(HybridBinarizer(src))).text
        } catch (e: Exception) { null }
    }

    /**
     * Quality 100 is passed, but PNG output is lossless either way.
     */
    fun png(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().also {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}
