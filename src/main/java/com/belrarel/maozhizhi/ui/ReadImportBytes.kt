package com.belrarel.maozhizhi.ui

import android.content.Context
import android.net.Uri
import com.belrarel.maozhizhi.domain.ChartPackageException
import kotlin.io.use

/**
 * A null stream from the resolver becomes a ChartPackageException, and the stream is closed after
 * reading.
 */
internal fun readImportBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw ChartPackageException("file")
