package com.belrarel.maozhizhi.ui

import android.content.Context
import android.net.Uri
import com.belrarel.maozhizhi.domain.ChartPackage
import com.belrarel.maozhizhi.domain.ChartPackageException
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.io.use

/**
 * A null stream from the resolver becomes a ChartPackageException, and the stream is closed after
 * reading.
 */
internal fun readImportBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readLimited() }
        ?: throw ChartPackageException("file")

/**
 * Reads at most ChartPackage.MAX_BYTES + 1 bytes, so a larger file fails the callers' size checks
 * without being held in memory whole.
 */
internal fun InputStream.readLimited(): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (out.size() <= ChartPackage.MAX_BYTES) {
        val count = read(buffer, 0, minOf(buffer.size, ChartPackage.MAX_BYTES + 1 - out.size()))
        if (count < 0) break
        out.write(buffer, 0, count)
    }
    return out.toByteArray()
}
