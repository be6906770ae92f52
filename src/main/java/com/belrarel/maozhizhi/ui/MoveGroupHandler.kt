/*
 * Packages workbench state as an (Int) -> Unit so it can serve as a delta callback. active,
 * project and row are fixed when the object is built, while the state holders are shared
 * references, so each call reads their current values.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.services.CounterSound

// Forwards a group move to moveGroup with the captured workbench state.
private class MoveGroupHandler(
    private val active: Boolean,
    private val project: KnittingProject,
    private val row: Int,
    private val sounds: CounterSound,
    private val haptics: HapticFeedback,
    private val groupSize: MutableIntState,
    private val groupIndex: MutableIntState,
    private val groupingOrigin: MutableState<Int?>,
    private val soundEnabled: MutableState<Boolean>,
    private val hapticEnabled: MutableState<Boolean>
) : (Int) -> Unit {
    /**
     * The delta goes last and unchanged; every other argument comes from the captured fields.
     */
    override fun invoke(delta: Int) = moveGroup(active, project, row, sounds, haptics, groupSize, groupIndex, groupingOrigin, soundEnabled, hapticEnabled, delta)
}
