package com.belrarel.maozhizhi.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.KnittingProject
import kotlin.math.max

// Bottom panel: a progress summary with a mini map, and two hold-to-repeat counters.
@Suppress("DEPRECATION")
@Composable
private fun BottomDock(
    project: KnittingProject,
    onOverview: () -> Unit,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onRepeatMinus: (Int) -> Unit,
    onRepeatPlus: (Int) -> Unit,
    active: Boolean,
    feedbackDelta: Int,
    readingPrefs: SharedPreferences
) {
    val yarnTheme = LocalYarnTheme.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(yarnTheme.paper)
            .padding(horizontal = 22.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(yarnTheme.pink.copy(alpha = 0.6f)))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The whole mini map area is the tap target for the overview.
            Box(
                Modifier
                    .size(56.dp, 52.dp)
                    .clickable(onClick = onOverview)
            ) {
                ProgressMiniMap(project, Modifier.fillMaxSize(), readingPrefs)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.progress_summary, project.completedRows, project.totalRows),
                    color = yarnTheme.ink.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
                // The divisor is clamped to 1 so a project with zero total rows shows an empty bar
                // instead of dividing by zero; 3 of 12 rows gives 0.25. The lambda is re-created
                // only when the project instance changes.
                LinearProgressIndicator(
                    progress = remember(project) { { project.completedRows.toFloat() / max(1, project.totalRows) } },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = yarnTheme.accent,
                    trackColor = yarnTheme.companion.copy(alpha = 0.4f),
                    gapSize = 0.dp,
                    drawStopIndicator = {}
                )
            }
            // The first argument is true only while active and at least one row is completed. A
            // negative feedbackDelta flags this minus counter, a positive one flags plus, and zero
            // flags neither.
            HoldCounter(active && project.completedRows > 0, onMinus, onRepeatMinus, yarnTheme.companion.copy(alpha = 0.28f), true, feedbackDelta < 0) {
                Icon(Icons.Filled.Remove, stringResource(R.string.counter_minus), tint = yarnTheme.ink)
            }
            // Plus depends on a current row existing, not on completed rows, so it is false once
            // currentRow is null.
            HoldCounter(active && project.currentRow != null, onPlus, onRepeatPlus, yarnTheme.pink, true, feedbackDelta > 0) {
                Icon(Icons.Filled.Add, stringResource(R.string.counter_plus), tint = yarnTheme.ink)
            }
        }
    }
}
