package com.belrarel.maozhizhi.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belrarel.maozhizhi.data.ProjectStore
import kotlin.jvm.internal.Ref

// Ends the running session and detaches the lifecycle observer on dispose.
class SessionDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val running: Ref.BooleanRef,
    private val store: ProjectStore,
    private val projectId: String
) : DisposableEffectResult {
    override fun dispose() {
        // Uses the projectId captured when this result was made, even if a newer project is shown.
        session(
            running,
            store,
            projectId,
            false,
        )
        // Removed last, so the observer stays attached until session has run.
        lifecycle.removeObserver(observer)
    }
}
