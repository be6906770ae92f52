package com.belrarel.maozhizhi.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import com.belrarel.maozhizhi.services.CounterSound

// Releases the keep-screen-on flag and the counter sounds on dispose.
class ScreenDisposable(private val view: View, private val sounds: CounterSound) :
    DisposableEffectResult {
    override fun dispose() {
        // Without this the View keeps the display awake after the screen is left.
        view.keepScreenOn = false
        sounds.close()
    }
}
