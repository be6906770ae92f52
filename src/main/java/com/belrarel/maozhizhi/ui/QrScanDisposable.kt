package com.belrarel.maozhizhi.ui

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult

/** Stop the analyzer and unbind the controller when leaving the scan scope. */
internal class QrScanDisposable(private val controller: LifecycleCameraController) : DisposableEffectResult {
    override fun dispose() {
        // The analyzer is cleared first, so no further frames reach it once the camera is unbound.
        controller.clearImageAnalysisAnalyzer()
        controller.unbind()
    }
}
