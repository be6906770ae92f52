/*
 * Turns a chart-transfer or recognition failure into a localized message. Codec errors are matched
 * on their reason string, package errors on their message text, and recognition errors on their
 * failure kind. Each branch picks one string resource. Any unmatched reason, and any other
 * throwable, gets the generic invalid-transfer message.
 */
package com.belrarel.maozhizhi.ui

import android.content.Context
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.ChartPackageException
import com.belrarel.maozhizhi.domain.Mzc1Codec
import com.belrarel.maozhizhi.recognition.RecognitionException
import com.belrarel.maozhizhi.recognition.RecognitionFailure

fun transferErrorMessage(context: Context, error: Throwable): String = when (error) {
    is Mzc1Codec.Mzc1Exception -> when (error.reason) {
        "size" -> context.getString(R.string.transfer_error_tooLarge)
        "format-version", "registry-version" -> context.getString(R.string.transfer_error_version)
        "checksum" -> context.getString(R.string.transfer_error_checksum)
        "shard", "shard-merge" -> context.getString(R.string.transfer_error_shard)
        "length", "rows", "columns" -> context.getString(R.string.transfer_error_structure)
        "casting" -> context.getString(R.string.transfer_error_structure)
        "sections", "row-op" -> context.getString(R.string.transfer_error_structure)
        "runs" -> context.getString(R.string.transfer_error_structure)
        "note" -> context.getString(R.string.transfer_error_structure)
        "blocks" -> context.getString(R.string.transfer_error_structure)
        "name" -> context.getString(R.string.transfer_error_structure)
        "legacy-images" -> context.getString(R.string.transfer_error_legacyImages)
        else -> context.getString(R.string.transfer_error_invalid)
    }
    is ChartPackageException -> when {
        // These checks match on message text, so a reworded exception message, or a null one, ends
        // in the grid message.
        error.message?.contains("too large") == true -> context.getString(R.string.transfer_error_tooLarge)
        error.message == "invalid corners" -> context.getString(R.string.transfer_error_corners)
        error.message in setOf("image", "invalid base64") -> context.getString(R.string.transfer_error_image)
        else -> context.getString(R.string.transfer_error_grid)
    }
    is RecognitionException -> when (error.reason) {
        RecognitionFailure.CORNERS -> context.getString(R.string.transfer_error_corners)
        RecognitionFailure.UNREADABLE -> context.getString(R.string.transfer_error_image)
        RecognitionFailure.GRID -> context.getString(R.string.transfer_error_grid)
    }
    else -> context.getString(R.string.transfer_error_invalid)
}
