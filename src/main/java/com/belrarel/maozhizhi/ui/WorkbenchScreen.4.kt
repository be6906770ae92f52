package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.KnittingProject
import kotlin.math.max

@Composable
private fun CounterSection(
    project: KnittingProject,
    completedRows: MutableIntState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The max keeps the range non-empty: a negative totalRows such as -3 gives 0..0 instead of
        // the empty 0..-3. Edits go only to completedRows, never to project.
        NumberField(
            label = stringResource(R.string.counter_completed),
            value = completedRows.intValue,
            range = 0..max(0, project.totalRows),
            onValueChange = { completedRows.intValue = it },
        )
        // Shows the change from the saved completed rows to the edited value
        Text(text = stringResource(R.string.progress_change, project.completedRows, completedRows.intValue))
        Text(text = stringResource(R.string.progress_correctNote), fontSize = 12.sp)
    }
}

@Composable
private fun StatusBlock(project: KnittingProject, currentRowNumber: Int) {
    val theme = LocalYarnTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // A null currentRow shows the finished label in place of the row's work label.
        Text(
            text = if (project.currentRow == null) {
                stringResource(R.string.work_finished)
            } else {
                project.workLabel(currentRowNumber)
            },
            color = theme.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Side and direction are still shown when the work is finished, since both come from
        // currentRowNumber alone.
        Text(
            text = buildString {
                append(stringResource(if (project.rightSide(currentRowNumber)) R.string.side_right else R.string.side_wrong))
                append(" · ")
                append(stringResource(if (project.rightToLeft(currentRowNumber)) R.string.direction_rtl else R.string.direction_ltr))
            },
            color = theme.ink.copy(alpha = 0.6f),
            fontSize = 11.sp,
        )
    }
}
