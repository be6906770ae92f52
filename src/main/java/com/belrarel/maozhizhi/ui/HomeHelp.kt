/*
 * Shows a dimmed full-screen overlay that presents help tips one at a time, placing each tip card
 * just below the screen rectangle stored under that tip's key in anchors. Tapping anywhere on the
 * scrim advances to the next tip, and the tap on the last tip calls onDismiss, as a back press
 * does at any step. The step position is kept in composition state, so the caller supplies only
 * the anchors, the project flag and the dismiss callback.
 */
package com.belrarel.maozhizhi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belrarel.maozhizhi.R

@Composable
fun HomeHelpOverlay(
    anchors: Map<String, Rect>,
    hasProjects: Boolean,
    onDismiss: () -> Unit,
) {
    // Kept across recompositions; it can exceed the step count if hasProjects turns false, so it
    // is clamped below.
    var stepIndex by remember { mutableIntStateOf(0) }
    val steps = buildList {
        add("import" to R.string.help_import_android)
        add("settings" to R.string.help_settings)
        if (hasProjects) add("projects" to R.string.help_projects)
    }
    // Clamping means that if the list shrinks from three steps to two while the index is 2, the
    // last step is shown instead of indexing out of range.
    val currentIndex = stepIndex.coerceAtMost(steps.lastIndex)
    val anchorKey = steps[currentIndex].first
    // The anchor may be absent, in which case the card uses a default top offset.
    val anchor = anchors[anchorKey]
    val theme = LocalYarnTheme.current
    val density = LocalDensity.current

    // Back closes the whole overlay at once rather than returning to an earlier tip.
    BackHandler(onBack = onDismiss)
    // Keyed on currentIndex and steps so that the lambda reads the current position.
    val dismissStep = remember(currentIndex, steps, onDismiss) {
        {
            if (currentIndex < steps.lastIndex) {
                stepIndex += 1
            } else {
                onDismiss()
            }
        }
    }
    // The anchor bottom is in pixels, converted to dp plus 20dp. For example, a bottom of 400px at
    // density 2 gives 220dp, which is then clamped between 100dp and maxHeight minus 230dp, never
    // below 100dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.ink.copy(alpha = 0.16f))
            .clickable(onClick = dismissStep),
    ) {
        // Place the card below the anchor, but keep room for it above the bottom edge
        val cardTop = (with(density) { (anchor?.bottom ?: 180f).toDp() } + 20.dp)
            .coerceIn(100.dp, (maxHeight - 230.dp).coerceAtLeast(100.dp))

        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = 20.dp, top = cardTop, end = 20.dp)
                .widthIn(max = 360.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFFFF7D8),
            shadowElevation = 4.dp,
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(stringResource(steps[currentIndex].second), color = theme.ink)
                // The format arguments are the 1-based step number and the total count, for
                // example 1 and 3 on the first of three tips.
                Text(
                    text = stringResource(
                        if (currentIndex < steps.lastIndex) R.string.help_next else R.string.help_close,
                        currentIndex + 1,
                        steps.size,
                    ),
                    color = theme.accent,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
