/*
 * Immutable snapshot of the update flow, whose defaults mean no release is known.
 */
package com.belrarel.maozhizhi.update

import java.io.File

internal data class UpdateState(val release: ReleaseManifest? = null, val progress: Float? = null, val ready: File? = null, val failed: Boolean = false)
