package com.belrarel.maozhizhi.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.timingSession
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

/**
 * Opens or closes the project's timing session. Only a change of running is recorded, so a
 * repeated resume or pause never logs twice; a missing project records nothing.
 */
internal fun session(running: Ref.BooleanRef, store: ProjectStore, projectId: String, value: Boolean) {
    if (value == running.element) return
    running.element = value
    // A copy is saved, so the stored instance is not changed before save runs.
    store.project(projectId)?.deepCopy()?.let { copy ->
        copy.timingSession(value, System.currentTimeMillis(), uptimeSeconds())
        store.save(copy)
    }
}
