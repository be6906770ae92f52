/*
 * Turns a technique symbol into a TechniqueMark and then strokes that mark into a rectangle.
 * techniqueMark sorts the symbol by its id, span and stitch counts, checking a few custom ids
 * before the catalog lookup. drawTechniqueSymbol reads the mark's kind and flags and adds lines,
 * ovals and curves to one Path, using coordinates given as fractions of the rect. It strokes that
 * Path once at the end, and only the "make" kind also draws straight away through
 * drawStitchSymbol.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.max

import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.TechniqueCatalog
import com.belrarel.maozhizhi.domain.TechniqueSymbol

fun techniqueMark(symbol: TechniqueSymbol): TechniqueMark {
    // Ids with the "custom.source.halden." prefix are rewritten to "custom.zepur." so both
    // prefixes pass the same checks below, while the later checks still read the unrewritten
    // symbol.id.
    val id = symbol.id.replace("custom.source.halden.", "custom.zepur.")
    // Custom marks apply only when span and the consumed and produced counts also match; otherwise
    // control falls through to the catalog check.
    if (symbol.span == 1) {
        if (symbol.consumed == 3 && symbol.produced == 1) {
            if (id == "custom.zepur.right3") {
                return TechniqueMark("sourceRightThree")
            }
            if (id == "custom.zepur.twist3") {
                return TechniqueMark("sourceTwistedThree")
            }
        }
        if (id == "custom.zepur.compound7" && symbol.consumed == 7 && symbol.produced == 1) {
            return TechniqueMark("sourceSeven")
        }
        if (id == "custom.zepur.frontViewBindOff" && symbol.consumed == 1 && symbol.produced == 0) {
            return TechniqueMark("bindOff")
        }
    }
    // This is checked before the catalog test, so this id becomes a back purl cable with one held
    // and one moving stitch even if its catalog entry differs.
    if (symbol.id == "custom.knit13.kOverP.right" && symbol.span == 2 && symbol.consumed == 2 && symbol.produced == 2) {
        return TechniqueMark("cable", purl = true, held = 1, moving = 1)
    }
    // Any symbol not equal to the catalog entry under its id, including an id missing from the
    // catalog, is drawn as unknown.
    if (TechniqueCatalog.byID[symbol.id] != symbol) {
        return TechniqueMark("unknown")
    }
    if (symbol.family == "cable") {
        // An id like "cable2_1BP" gives held 2, moving 1, front false and purl true; cable-family
        // ids that don't match fall through to the when below.
        val match = Regex("""cable(\d+)_(\d+)([FB])([KP])""").matchEntire(symbol.id)
        if (match != null) {
            return TechniqueMark(
                "cable",
                front = match.groupValues[3] == "F",
                purl = match.groupValues[4] == "P",
                held = match.groupValues[1].toInt(),
                moving = match.groupValues[2].toInt()
            )
        }
    }
    // Lean is 1 for right-leaning and -1 for left-leaning decreases and makes, and 0 means
    // centered.
    return when (symbol.id) {
        "knit", "noStitch" -> TechniqueMark("blank")
        "purl" -> TechniqueMark("purl")
        "ktbl", "ptbl" -> TechniqueMark("twist", purl = symbol.id == "ptbl")
        "m1l", "m1r", "m1lp", "m1rp" -> TechniqueMark("make", if (symbol.id.startsWith("m1r")) 1 else -1, purl = symbol.id.endsWith("p"))
        "yo" -> TechniqueMark("circle")
        "yo2" -> TechniqueMark("doubleCircle")
        "k2tog", "p2tog" -> TechniqueMark("decrease", 1, purl = symbol.id == "p2tog")
        "ssk", "ssp", "skp", "p2togtbl" -> TechniqueMark("decrease", -1, purl = symbol.id == "ssp" || symbol.id == "p2togtbl")
        "sk2p", "sssk" -> TechniqueMark("decrease", -1, double = true)
        "k3tog", "p3tog" -> TechniqueMark("decrease", 1, double = true, purl = symbol.id == "p3tog")
        "cdd" -> TechniqueMark("decrease", double = true)
        "bindOff" -> TechniqueMark("bindOff")
        "slkwib", "slkwif", "slwyib", "slwyif" -> TechniqueMark("slip", front = symbol.id.endsWith("f"))
        else -> TechniqueMark("unknown")
    }
}

fun DrawScope.drawTechniqueSymbol(symbol: TechniqueSymbol, rect: Rect, color: Color) {
    val mark = techniqueMark(symbol)
    val path = Path()
    // Maps fractions of the rect to canvas coordinates, so (.5, .5) is the rect's center.
    fun point(x: Float, y: Float) = Offset(rect.left + rect.width * x, rect.top + rect.height * y)
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
        val a = point(x1, y1)
        val b = point(x2, y2)
        path.moveTo(a.x, a.y)
        path.lineTo(b.x, b.y)
    }
    // A short bar near the bottom marks the purl variant of a mark.
    fun purl() = line(.30f, .86f, .70f, .86f)
    fun oval(cx: Float, cy: Float, radius: Float) {
        val origin = point(cx - radius, cy - radius)
        val corner = point(cx + radius, cy + radius)
        path.addOval(Rect(origin, corner))
    }
    fun triple(right: Boolean) {
        line(if (right) .80f else .20f, .18f, if (right) .20f else .80f, .80f)
        line(.50f, .49f, .50f, .82f)
        line(.50f, .49f, if (right) .80f else .20f, .82f)
    }
    // Draws the part of a cable strand between fractions from and to of its length, where the
    // whole strand runs from x=start at y=.82 up to x=end at y=.18.
    fun strand(start: Float, end: Float, from: Float, to: Float) {
        val x1 = start + (end - start) * from
        val x2 = start + (end - start) * to
        line(x1, .82f - from * .64f, x2, .82f - to * .64f)
    }
    // Blank marks return before drawPath, so the cell stays empty.
    when (mark.kind) {
        "blank" -> return
        "purl" -> line(.28f, .50f, .72f, .50f)
        "make" -> {
            // drawStitchSymbol paints the make mark at once, and only the purl bar goes into path.
            drawStitchSymbol(if (mark.lean > 0) Stitch.MAKE_RIGHT else Stitch.MAKE_LEFT, rect, color)
            if (mark.purl) purl()
        }
        "circle", "doubleCircle" -> {
            oval(.50f, .50f, .28f)
            if (mark.kind == "doubleCircle") oval(.50f, .50f, .16f)
        }
        "decrease" -> {
            // A centered double decrease is a vertical stem with two branches, and a leaning one
            // uses triple.
            if (mark.double) if (mark.lean == 0) { line(.50f, .16f, .50f, .80f); line(.50f, .44f, .20f, .80f); line(.50f, .44f, .80f, .80f) } else triple(mark.lean > 0)
            else line(if (mark.lean > 0) .78f else .22f, .18f, if (mark.lean > 0) .22f else .78f, .78f)
            if (mark.purl) purl()
        }
        "slip" -> {
            line(.22f, .20f, .50f, .76f)
            line(.50f, .76f, .78f, .20f)
            if (mark.front) purl()
        }
        "twist" -> {
            line(.25f, .18f, .72f, .75f)
            line(.75f, .18f, .28f, .75f)
            if (mark.purl) purl()
        }
        "cable" -> {
            val columns = mark.held + mark.moving
            repeat(columns) { source ->
                val isHeld = source < mark.held
                // Held stitches move right past the moving ones, and moving stitches move to the
                // left edge; for example held 2 and moving 1 give shifted values 1, 2 and 0.
                val shifted = if (isHeld) mark.moving + source else source - mark.held
                // In front cables each strand runs from its shifted column to its source column,
                // and back cables run the other way.
                val start = if (mark.front) shifted else source
                val target = if (mark.front) source else shifted
                // Column centers spread across .08 to .92 of the width; with 3 columns, start 0
                // lands at .22.
                val s = (start + .5f) * .84f / columns + .08f
                val t = (target + .5f) * .84f / columns + .08f
                // Strands passing behind are drawn with a gap in the middle
                if (isHeld != mark.front) {
                    // The strands that pass behind are the moving ones in front cables and the
                    // held ones in back cables; they skip from .36 to .64.
                    strand(s, t, 0f, .36f)
                    strand(s, t, .64f, 1f)
                } else strand(s, t, 0f, 1f)
                if (mark.purl && !isHeld) {
                    // Purl cables put a short bar at the top end of each moving strand, and the
                    // bar gets narrower as columns grow.
                    val ribWidth = .25f / columns
                    line(t - ribWidth, .12f, t + ribWidth, .12f)
                }
            }
        }
        "bindOff" -> {
            // The arc rises from both bottom corners as one cubic curve.
            val start = point(.18f, .74f)
            val control1 = point(.12f, .12f)
            val control2 = point(.88f, .12f)
            val end = point(.82f, .74f)
            path.moveTo(start.x, start.y)
            path.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y)
        }
        "sourceRightThree" -> {
            line(.18f, .82f, .50f, .16f)
            line(.50f, .16f, .82f, .82f)
        }
        "sourceTwistedThree" -> triple(false)
        "sourceSeven" -> {
            line(.14f, .84f, .50f, .12f)
            line(.50f, .12f, .86f, .84f)
            line(.38f, .44f, .65f, .44f)
            line(.65f, .44f, .48f, .76f)
        }
        else -> {
            // Question mark for unknown symbols
            val start = point(.30f, .30f)
            val control1 = point(.30f, .05f)
            val control2 = point(.82f, .12f)
            val end = point(.64f, .43f)
            path.moveTo(start.x, start.y)
            path.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y)
            val tail = point(.50f, .60f)
            path.lineTo(tail.x, tail.y)
            // This almost zero-length segment becomes the question mark's dot through the round
            // cap.
            line(.50f, .77f, .50f, .79f)
        }
    }
    // Stroke width is 5.5% of the rect height but never below .05 px, and round caps and joins let
    // tiny segments show as dots.
    drawPath(path, color, style = Stroke(max(.05f, rect.height * .055f), cap = StrokeCap.Round, join = StrokeJoin.Round))
}
