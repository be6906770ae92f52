/*
 * Builds a closed six-point arrow outline sized to the shape's bounds, with the point's depth
 * capped by both height and width and a tail notch half that deep.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Arrow-shaped outline with a notched tail.
 * [pointsLeft] = true draws ◄; false draws ►.
 */
class WindArrow(private val pointsLeft: Boolean) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        // Example: a 100×40 size gives min(15.2, 15) = 15, so the point is 15 deep and the notch
        // 7.5.
        val tip = minOf(h * 0.38f, w * 0.15f)
        val path = Path()
        if (pointsLeft) {
            // ◄
            path.moveTo(0f, h / 2)
            path.lineTo(tip, 0f)
            path.lineTo(w, 0f)
            // Tail notch on the right edge, pulled inward by half the point depth at mid-height.
            path.lineTo(w - tip / 2, h / 2)
            path.lineTo(w, h)
            path.lineTo(tip, h)
        } else {
            // ►
            path.moveTo(0f, 0f)
            path.lineTo(w - tip, 0f)
            path.lineTo(w, h / 2)
            path.lineTo(w - tip, h)
            path.lineTo(0f, h)
            // Mirrored notch on the left edge, drawn last so close() joins it back to the origin.
            path.lineTo(tip / 2, h / 2)
        }
        path.close()
        return Outline.Generic(path)
    }
}
