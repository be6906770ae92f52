package com.belrarel.maozhizhi.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/**
 * Unregisters a shared-preferences change listener when its Compose disposable effect leaves. With
 * null preferences, disposal does nothing.
 */
class PreferenceListenerDisposable(
    private val preferences: SharedPreferences?,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferences?.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
