/*
 * On disposal, deletes each pending cover file under the store root except the one now in
 * savedCover. The value is read at dispose time, so a cover saved after creation is still kept.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.belrarel.maozhizhi.data.ProjectStore
import java.io.File

private class PendingCoverCleanup(
    private val pendingCovers: Set<String>,
    private val savedCover: MutableState<String?>,
    private val store: ProjectStore,
) : DisposableEffectResult {
    override fun dispose() {
        pendingCovers.filter { it != savedCover.value }
            .forEach { File(store.root, it).delete() }
    }
}
