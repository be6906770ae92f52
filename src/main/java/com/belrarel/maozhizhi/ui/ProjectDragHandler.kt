/*
 * Handles a long-press drag on one library project card and reorders the library while the drag is
 * in progress. On drag start it marks the project as dragged and fixes a pointer position in the
 * shared bounds space. Each drag delta moves that position. When it lands on another visible card,
 * the dragged id is moved to that card's index in the filtered, arranged order. That order is then
 * saved with manual sort. Ending or cancelling the drag clears the dragged state.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.LibraryFilter
import com.belrarel.maozhizhi.domain.LibrarySettings
import com.belrarel.maozhizhi.domain.LibrarySort
import java.io.File

internal class ProjectDragHandler(
    private val bounds: Map<String, Rect>,
    private val project: KnittingProject,
    private val dragged: MutableState<String?>,
    private val projects: List<KnittingProject>,
    private val visible: List<KnittingProject>,
    private val settings: MutableState<LibrarySettings>,
    private val filter: MutableState<LibraryFilter>,
    private val prefs: File,
    private val preferenceError: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The position is absolute so it can be tested against the card rects, for example a card
        // top-left of (100,200) plus a touch at (10,20) gives (110,220).
        var position = Offset.Zero
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                position = (bounds[project.id]?.topLeft ?: Offset.Zero) + offset
                dragged.value = project.id
            },
            onDragEnd = { dragged.value = null },
            onDragCancel = { dragged.value = null },
            onDrag = { change, offset ->
                change.consume()
                position += offset
                // The visible card (other than the dragged one) under the current drag position.
                val target = bounds.entries.firstOrNull { (id, rect) ->
                    id != project.id && visible.any { it.id == id } && rect.contains(position)
                }?.key
                if (target != null) {
                    // The order is rebuilt from the current settings on every event, so each save
                    // feeds into the next drag step.
                    val ids = settings.value.arranged(projects, filter = filter.value).map(KnittingProject::id).toMutableList()
                    val from = ids.indexOf(project.id)
                    val to = ids.indexOf(target)
                    // If either id is absent from the arranged list, no reorder or save happens.
                    if (from >= 0 && to >= 0) {
                        // For ids [a,b,c,d], from 0 and to 2, the list becomes [b,c,a,d].
                        ids.add(to, ids.removeAt(from))
                        // This runs on every drag event over another card, saving the new
                        // order together with the MANUAL sort each time.
                        saveSettings(prefs, settings, preferenceError, settings.value.copy(order = ids, sort = LibrarySort.MANUAL))
                    }
                }
            },
        )
    }
}
