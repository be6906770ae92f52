/*
 * Defines the preview palettes, each pairing a ground and a motif colour with a string resource
 * for its name.
 */
package com.belrarel.maozhizhi.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.belrarel.maozhizhi.R

data class ProgressPalette(
    val id: Int,
    @param:StringRes val nameRes: Int,
    val ground: Color,
    val motif: Color,
) {
    companion object {
        /**
         * Id -1 is the default entry, with a white ground and a dark motif. Ids 0 to 4 follow, so
         * each id is one less than its list index. All colours are ARGB with alpha FF, which makes
         * them fully opaque.
         */
        val all = listOf(
            ProgressPalette(-1, R.string.preview_palette_default, Color(0xFFFFFFFF), Color(0xFF49343F)),
            ProgressPalette(0, R.string.preview_palette_moss, Color(0xFF718776), Color(0xFFFFF7E9)),
            ProgressPalette(1, R.string.preview_palette_berry, Color(0xFFA45B68), Color(0xFFFFF4E7)),
            ProgressPalette(2, R.string.preview_palette_denim, Color(0xFF6C819A), Color(0xFFF4EAD7)),
            ProgressPalette(3, R.string.preview_palette_cocoa, Color(0xFF8B7268), Color(0xFFF4DCC6)),
            ProgressPalette(4, R.string.preview_palette_oat, Color(0xFFE9DDC8), Color(0xFF806981)),
        )
    }
}
