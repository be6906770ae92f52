package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.KnittingProject

// The whole chart as it is knitted: every row of every section, repeats included, row 1 at the
// bottom and numbered by project row. It opens fitted to the screen; pinch to zoom, drag to scroll,
// and back or the header's arrow closes it.
@Composable
fun FullChartDialog(project: KnittingProject, onClose: () -> Unit) {
    val theme = LocalYarnTheme.current
    val total = project.totalRows
    // Rebuilt only when the project changes; rows are listed top-down, so the last row comes first.
    val rows = remember(project) { (total downTo 1).map { project.chartRow(it) } }
    val labels = remember(total) { (total downTo 1).toList() }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().safeDrawingPadding(), color = theme.paper) {
            Column {
                ScreenHeader(stringResource(R.string.chart_full), onClose)
                Column(Modifier.padding(horizontal = 20.dp)) {
                    Text(stringResource(R.string.chart_title, project.name, project.sections.size), color = theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.chart_stitches, project.columns, total), color = theme.ink.copy(alpha = 0.7f), fontSize = 13.sp)
                }
                ZoomableChart(rows, labels, null, Modifier.weight(1f).fillMaxWidth().padding(12.dp).testTag("chart.full"))
            }
        }
    }
}
