/*
 * Builds the app's Compose theme from a YarnTheme and turns stitches, stitch runs and row
 * positions into display text and chip colours. MaoZhiZhiTheme must wrap the content so that
 * LocalYarnTheme, the Material colour scheme and typography, and a default text style all reach
 * its descendants. The label functions are composable because they read string resources. runLabel
 * builds on stitchLabel and techniqueTitle, and workLabel asks the project's row plan for a pass
 * before falling back to step or current-row wording.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.StitchRun
import com.belrarel.maozhizhi.domain.countsPasses
import com.belrarel.maozhizhi.domain.repetitions
import com.belrarel.maozhizhi.domain.rowPlan

/**
 * The default applies only when no MaoZhiZhiTheme sits above the reader, and it is the entry at
 * index 3 of YarnTheme.all. Because the local is static, providing a different theme recomposes
 * the whole provided subtree.
 */
val LocalYarnTheme = staticCompositionLocalOf { YarnTheme.all[3] }

@Composable
fun MaoZhiZhiTheme(theme: YarnTheme, content: @Composable () -> Unit) {
    // Maps the palette onto Material roles: paper serves as both background and surface, and the
    // outline is ink at 20% alpha.
    val scheme = lightColorScheme(
        primary = theme.accent,
        onPrimary = Color.White,
        secondary = theme.pink,
        background = theme.paper,
        onBackground = theme.ink,
        surface = theme.paper,
        onSurface = theme.ink,
        surfaceVariant = theme.companion,
        onSurfaceVariant = theme.ink,
        outline = theme.ink.copy(alpha = 0.2f),
    )
    val base = Typography()
    // 标题类样式加粗并统一为非衬线字体，bodyLarge 字号定为 16sp
    val typo = base.copy(
        displayLarge = base.displayLarge.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
        headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
        bodyLarge = base.bodyLarge.copy(fontSize = 16.sp),
    )
    // The yarn theme is provided outside MaterialTheme, so the content can read both the raw
    // palette and the Material scheme.
    CompositionLocalProvider(LocalYarnTheme provides theme) {
        MaterialTheme(colorScheme = scheme, typography = typo) {
            // This provider sits inside MaterialTheme so that it overrides the bodyLarge text
            // style MaterialTheme installs. Plain Text calls then get bodyMedium with an
            // unspecified line height and no font padding, unless the caller passes its own style.
            CompositionLocalProvider(
                LocalTextStyle provides typo.bodyMedium.copy(
                    lineHeight = TextUnit.Unspecified,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                content = content,
            )
        }
    }
}

@Composable
fun stitchLabel(stitch: Stitch): String = when (stitch) {
    Stitch.KNIT -> stringResource(R.string.stitch_knit)
    Stitch.PURL -> stringResource(R.string.stitch_purl)
    Stitch.UNKNOWN -> stringResource(R.string.stitch_unknown)
    Stitch.NO_STITCH -> stringResource(R.string.stitch_noStitch)
    Stitch.YARN_OVER -> stringResource(R.string.stitch_yarnOver)
    Stitch.MAKE_LEFT -> stringResource(R.string.stitch_makeLeft)
    Stitch.MAKE_PURL -> stringResource(R.string.stitch_makePurl)
    Stitch.MAKE_RIGHT -> stringResource(R.string.stitch_makeRight)
    Stitch.SLIP_FRONT -> stringResource(R.string.stitch_slipFront)
    Stitch.LEFT_DECREASE -> stringResource(R.string.stitch_leftDecrease)
    Stitch.RIGHT_DECREASE -> stringResource(R.string.stitch_rightDecrease)
    Stitch.RIGHT_PURL_DECREASE -> stringResource(R.string.stitch_rightPurlDecrease)
    Stitch.LEFT_PURL_DECREASE -> stringResource(R.string.stitch_leftPurlDecrease)
    Stitch.CABLE_FRONT_5 -> stringResource(R.string.stitch_cableFront5)
    Stitch.CABLE_BACK_5 -> stringResource(R.string.stitch_cableBack5)
    Stitch.CABLE_FRONT_6 -> stringResource(R.string.stitch_cableFront6)
    Stitch.CABLE_BACK_6 -> stringResource(R.string.stitch_cableBack6)
    Stitch.CABLE_FRONT_4 -> stringResource(R.string.stitch_cableFront4)
    Stitch.CABLE_BACK_2 -> stringResource(R.string.stitch_cableBack2)
}

@Composable
fun runLabel(run: StitchRun): String {
    val technique = run.symbol
    // Without a symbol, the text comes from the stitch. For example, three yarn overs give
    // run_operation with the yarn-over label and 3, while a single one keeps the bare label.
    if (technique == null) {
        var text = stitchLabel(run.stitch)
        // For any stitch with a cableWidth, the stitchLabel text above is replaced by fixed cable
        // wording that ignores the column count. A cable stitch not listed here falls to
        // run_cableBack2 through else.
        if (run.stitch.cableWidth != null) {
            text = stringResource(
                when (run.stitch) {
                    Stitch.CABLE_FRONT_5 -> R.string.run_cableFront5
                    Stitch.CABLE_BACK_5 -> R.string.run_cableBack5
                    Stitch.CABLE_FRONT_6 -> R.string.run_cableFront6
                    Stitch.CABLE_BACK_6 -> R.string.run_cableBack6
                    Stitch.CABLE_FRONT_4 -> R.string.run_cableFront4
                    else -> R.string.run_cableBack2
                },
            )
        } else if (run.stitch == Stitch.KNIT) {
            text = stringResource(R.string.run_knit, run.columns.size)
        } else if (run.stitch == Stitch.PURL) {
            text = stringResource(R.string.run_purl, run.columns.size)
        } else if (run.columns.size != 1) {
            text = stringResource(R.string.run_operation, text, run.columns.size)
        }
        return text
    }
    // With a symbol, the repetition count is added only when it is not 1, and a non-null yarnName
    // follows after " · ". For example, title X with 2 repetitions and yarn Y gives
    // run_operation(X, 2) · Y.
    var title = techniqueTitle(technique)
    if (run.repetitions != 1) {
        title = stringResource(R.string.run_operation, title, run.repetitions)
    }
    return listOfNotNull(title, run.yarnName).joinToString(" · ")
}

/**
 * Symbols with id "knit" or "purl" take the plain knit or purl colour; any other symbol, or none,
 * uses the run's own stitch colour.
 */
val StitchRun.chipColor: Color
    get() = when (symbol?.id) {
        "knit" -> StitchColors.color(Stitch.KNIT)
        "purl" -> StitchColors.color(Stitch.PURL)
        else -> StitchColors.color(stitch)
    }

@Composable
fun workLabel(project: KnittingProject, row: Int): String {
    // This is null when rowPlan finds no plan for the row.
    val pass = project.rowPlan(row)?.pass
    // A known pass gives the pass wording with both the pass and the row. Otherwise countsPasses
    // chooses between the step wording and the current-row wording, each formatted with the row.
    return pass?.let { stringResource(R.string.technique_workPass, it, row) }
        ?: stringResource(if (project.countsPasses) R.string.technique_workStep else R.string.work_current, row)
}
