/*
 * Imports a chart package from a content URI and opens the project it creates. Bytes are read on
 * the IO dispatcher, checked against the size limit, decoded on the Default dispatcher, stored,
 * and then the new project's id goes to onOpen.
 */
package com.belrarel.maozhizhi.ui

import android.content.Context
import android.net.Uri
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.ChartPackage
import com.belrarel.maozhizhi.domain.ChartPackageException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importChartPackage(
    store: ProjectStore,
    onOpen: (String) -> Unit,
    context: Context,
    uri: Uri,
    onError: (Throwable) -> Unit,
) {
    try {
        val bytes = withContext(Dispatchers.IO) { readImportBytes(context, uri) }
        // readImportBytes stops after MAX_BYTES + 1 bytes, so any larger file arrives here exactly
        // one byte over the limit.
        if (bytes.size > ChartPackage.MAX_BYTES) throw ChartPackageException("too large")
        val cp = withContext(Dispatchers.Default) { decodeChartPackage(bytes) }
        val project = store.importPackage(cp)
        onOpen(project.id)
    } catch (e: Exception) {
        // A failure in reading, the size check, decoding or importing goes to onError, and
        // onOpen is then skipped.
        onError(e)
    }
}
