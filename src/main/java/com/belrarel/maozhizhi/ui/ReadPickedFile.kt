package com.belrarel.maozhizhi.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belrarel.maozhizhi.domain.ChartPackage
import com.belrarel.maozhizhi.domain.Mzc1Codec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read a user-picked file's bytes on IO, decode them as UTF-8 text and fill the editor with it,
 * then parse. A null stream is treated the same as a truncated payload. Any failure is shown as
 * a transfer error.
 */
internal suspend fun readPickedFile(
    context: Context,
    uri: Uri,
    text: MutableState<String>,
    pkg: MutableState<ChartPackage?>,
    warnings: MutableState<Mzc1Codec.Warnings?>,
    error: MutableState<String?>,
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            // openInputStream can return null; use closes the stream even when reading throws.
            context.contentResolver.openInputStream(uri)?.use { it.readLimited() }
        } ?: throw Mzc1Codec.Mzc1Exception("truncated")
        // A file past the largest package is refused before it reaches the editor.
        if (bytes.size > ChartPackage.MAX_BYTES) throw Mzc1Codec.Mzc1Exception("size")
        // The text is set before parsing, so the editor keeps the file content even if parsing
        // fails.
        setReceiveText(text, String(bytes, Charsets.UTF_8))
        receiveParse(context, pkg, warnings, text, error)
    } catch (e: Exception) {
        // Read and parse failures both end up here as one message.
        setReceiveError(error, transferErrorMessage(context, e))
    }
}
