/*
 * Disposal result that reports grouping as off by calling onGroupingChanged(false) when disposed.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.runtime.DisposableEffectResult

private class GroupingChangedDisposable(
    private val onGroupingChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onGroupingChanged(false)
    }
}
