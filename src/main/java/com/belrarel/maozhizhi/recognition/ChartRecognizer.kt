/*
 * Turns a chart photo into a grid of stitch cells plus a PNG of the straightened chart.
 * decodeSampled downsamples the bytes and applies the EXIF orientation. normalized caps the
 * longest side and forces ARGB_8888. corrected warps the user's four corners into a rectangle
 * through ImageWarp. guessGrid and recognize both start from corrected: the first estimates column
 * and row counts from line peaks, and the second classifies an inset box inside every cell. Each
 * rejected input is reported as a RecognitionException carrying a failure kind.
 */
package com.belrarel.maozhizhi.recognition

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.NormalizedPoint
import com.belrarel.maozhizhi.domain.Stitch
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.roundToInt

/** Grid counting, classification and export orchestration for a prepared source image. */
object ChartRecognizer {

    /**
     * Target longest side in pixels. Sampled decoding can leave an image larger than this, and
     * normalized then scales it down to this size.
     */
    private const val MAX_DIMENSION = 2_600

    /** Decodes a photo within a decoded-memory budget BEFORE materializing full bitmap. */
    fun decodeSampled(
        bytes: ByteArray,
        maxDimension: Int = MAX_DIMENSION,
    ): Bitmap {
        // This bounds-only pass reads the dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Bytes that cannot be decoded leave the out dimensions at zero or below.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw RecognitionException(RecognitionFailure.UNREADABLE)
        }
        // Sampling keeps doubling while one more halving would stay at or above maxDimension, or
        // while the sampled pixel count tops 16 million. For a 6000x4000 photo, sample 1 gives
        // 6000/2 = 3000 ≥ 2600, so sample becomes 2. Then 6000/4 = 1500 is below 2600 and
        // 6,000,000 pixels is under the cap, so the loop stops and decodes 3000x2000.
        var sample = 1
        while (
            maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDimension ||
            bounds.outWidth.toLong() * bounds.outHeight /
            (sample.toLong() * sample) > 16_000_000L
        ) {
            sample *= 2
        }
        val bitmap =
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            ) ?: throw RecognitionException(RecognitionFailure.UNREADABLE)
        // If the EXIF data cannot be read, the image falls back to normal orientation instead of
        // failing.
        val orientation =
            runCatching {
                ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 ->
                matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 ->
                matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 ->
                matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                matrix.setScale(1f, -1f)
            // Transpose is a 90° rotation followed by a horizontal mirror, and transverse is the
            // same with 270°.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f); matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f); matrix.postScale(-1f, 1f)
            }
            else -> Unit
        }
        // Orientation values 2 to 8 need the matrix, while 1 and unknown values keep the decoded
        // bitmap as it is.
        val correctedBitmap =
            if (orientation in 2..8) {
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } else bitmap
        // The sampled bitmap is recycled only when a rotated copy has replaced it.
        if (correctedBitmap !== bitmap) bitmap.recycle()
        return normalized(correctedBitmap, maxDimension)
    }

    /** Bounds memory and normalizes color allocation before corner editing/warping. */
    fun normalized(
        source: Bitmap,
        maxDimension: Int = MAX_DIMENSION,
    ): Bitmap {
        if (source.width <= 0 || source.height <= 0) throw RecognitionException(RecognitionFailure.UNREADABLE)
        // The scale never exceeds 1, so small images are never enlarged. For example, 3000x2000
        // with a limit of 2600 gives 0.867 and 2600x1733.
        val scale = minOf(1.0, maxDimension.toDouble() / maxOf(source.width, source.height))
        val width = maxOf(1, (source.width * scale).roundToInt())
        val height = maxOf(1, (source.height * scale).roundToInt())
        // When the config and size already match, the source instance itself is returned, so
        // callers may get back the bitmap they passed in.
        val argb = if (source.config == Bitmap.Config.ARGB_8888) source else source.copy(Bitmap.Config.ARGB_8888, false)
        return if (width == argb.width && height == argb.height) argb else
            Bitmap.createScaledBitmap(argb, width, height, true)
    }

    /**
     * Corners are checked only after normalizing. Output width comes from edges 0→1 and 3→2, and
     * height from edges 0→3 and 1→2.
     */
    fun corrected(
        source: Bitmap,
        corners: List<NormalizedPoint>,
        maxDimension: Int = MAX_DIMENSION,
    ): Bitmap {
        val prepared = normalized(source, maxDimension)
        if (!ImageWarp.isConvex(corners)) throw RecognitionException(RecognitionFailure.CORNERS)
        val (width, height) = ImageWarp.targetSize(corners, prepared.width, prepared.height)
        val pixels = IntArray(prepared.width * prepared.height).also {
            prepared.getPixels(it, 0, prepared.width, 0, 0, prepared.width, prepared.height)
        }
        return Bitmap.createBitmap(
            ImageWarp.warp(pixels, prepared.width, prepared.height, corners, width, height),
            width,
            height,
            Bitmap.Config.ARGB_8888,
        )
    }

    /**
     * Returns the spaces between lines as (columns, rows), so 11 vertical lines give 10 columns.
     * Both counts must pass dedupe and the regular check.
     */
    fun guessGrid(
        source: Bitmap,
        corners: List<NormalizedPoint>,
    ): Pair<Int, Int> {
        val rectified = corrected(source, corners)
        val raster =
            Raster(
                rectified.width,
                rectified.height,
                IntArray(rectified.width * rectified.height).also {
                    rectified.getPixels(it, 0, rectified.width, 0, 0, rectified.width, rectified.height)
                },
            )
        val xLines = raster.linePeaks(vertical = true)
        val yLines = raster.linePeaks(vertical = false)
        // The raw peak limits are one above recognize's caps of 120 columns and 400 rows.
        if (xLines.size !in 3..121 || yLines.size !in 3..401) {
            throw RecognitionException(RecognitionFailure.GRID)
        }
        val verticals = xLines.dedupe()
        val horizontals = yLines.dedupe()
        if (!verticals.regular() || !horizontals.regular()) {
            throw RecognitionException(RecognitionFailure.GRID)
        }
        return verticals.size - 1 to horizontals.size - 1
    }

    /**
     * Merges peaks closer than 55% of the median gap into their midpoint. For [0,10,12,20,30] the
     * sorted gaps are [2,8,10,10] and the median is 10, so the threshold is 5.5. The value 12
     * merges with 10 into 11, and the result is [0,11,20,30].
     */
    private fun List<Int>.dedupe(): List<Int> {
        if (size < 3) return this
        val gaps = zipWithNext { a, b -> b - a }.sorted()
        val medianGap = gaps[gaps.size / 2]
        // A median gap of zero or less leaves the list unchanged.
        if (medianGap <= 0) return this
        val merged = mutableListOf<Int>()
        for (value in this) {
            if (merged.isEmpty() || value - merged.last() >= medianGap * 0.55) {
                merged += value
            } else {
                merged[merged.lastIndex] = (merged.last() + value) / 2
            }
        }
        return merged
    }

    /**
     * Needs at least one gap, a mean gap of at least 5 px, and every gap within 35% of the mean.
     * For gaps [10,11,20] the mean is 13.67 and the tolerance is 4.78, so the gap of 20 fails.
     */
    private fun List<Int>.regular(): Boolean {
        val gaps = zipWithNext { a, b -> (b - a).toDouble() }
        if (gaps.isEmpty()) return false
        val mean = gaps.average()
        return mean >= 5.0 && gaps.all { abs(it - mean) < mean * 0.35 }
    }

    fun recognize(
        source: Bitmap,
        corners: List<NormalizedPoint>,
        columns: Int,
        rows: Int,
    ): RecognitionResult {
        if (columns !in 1..120 || rows !in 1..400) {
            throw RecognitionException(RecognitionFailure.GRID)
        }
        val rectified = corrected(source, corners)
        val raster =
            Raster(
                rectified.width,
                rectified.height,
                IntArray(rectified.width * rectified.height).also {
                    rectified.getPixels(it, 0, rectified.width, 0, 0, rectified.width, rectified.height)
                },
            )
        val cellWidth = rectified.width.toDouble() / columns
        val cellHeight = rectified.height.toDouble() / rows
        // Cells narrower or shorter than 6 px are rejected before sampling.
        if (cellWidth < 6 || cellHeight < 6) throw RecognitionException(RecognitionFailure.GRID)
        val grid =
            buildList(rows) {
                // Rows are flipped, so the first list entry comes from the bottom of the image.
                // With rows = 3, display row 0 samples chart row 2.
                repeat(rows) { displayRow ->
                    val chartRow = rows - 1 - displayRow
                    add(
                        List(columns) { column ->
                            // Inset sampling avoids counting the ruled separators as data lines.
                            val stitch =
                                raster.classify(
                                    x0 = ((column + 0.2) * cellWidth).toInt(),
                                    y0 = ((chartRow + 0.2) * cellHeight).toInt(),
                                    x1 = ((column + 0.8) * cellWidth).toInt(),
                                    y1 = ((chartRow + 0.8) * cellHeight).toInt(),
                                )
                            Cell(stitch = stitch)
                        },
                    )
                }
            }
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        val png = ByteArrayOutputStream().also { rectified.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return RecognitionResult(cells = grid, png = png)
    }
}
