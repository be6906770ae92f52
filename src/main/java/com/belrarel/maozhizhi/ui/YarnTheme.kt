/*
 * Describes a colour palette by an id, a string resource for its name, and three required colours.
 * ink and accent have defaults, so every built-in palette shares them, and mutedInk is recomputed
 * on each read as ink at 65% opacity.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.ui.graphics.Color
import com.belrarel.maozhizhi.R

/** A selectable colour palette. */
data class YarnTheme(
    val id: Int,
    val nameRes: Int,
    val pink: Color,
    val paper: Color,
    val companion: Color,
    val ink: Color = Color(0xFF49343F),
    val accent: Color = Color(0xFF94405F)
) {
    /** Ink for secondary text under a title, such as a symbol's detail. */
    val mutedInk: Color get() = ink.copy(alpha = 0.65f)

    /**
     * The built-in palettes live here as a single shared list.
     */
    companion object {
        // Ids run from 0 to 4 in list order, so each theme's id equals its index. All entries use
        // the default ink and accent.
        val all = listOf(
            YarnTheme(0, R.string.theme_strawberry, Color(0xFFF2B6C8), Color(0xFFFFF8F7), Color(0xFFE9DFCA)),
            YarnTheme(1, R.string.theme_mint, Color(0xFFF0B8CE), Color(0xFFFFF8FA), Color(0xFFC9E5DA)),
            YarnTheme(2, R.string.theme_apricot, Color(0xFFECAAB5), Color(0xFFFFF7F0), Color(0xFFF3D5B5)),
            YarnTheme(3, R.string.theme_taro, Color(0xFFEAB4D0), Color(0xFFFCF7FD), Color(0xFFDCD0EF)),
            YarnTheme(4, R.string.theme_sky, Color(0xFFF4B9C1), Color(0xFFFFF9F7), Color(0xFFCCE2F0))
        )
    }
}
