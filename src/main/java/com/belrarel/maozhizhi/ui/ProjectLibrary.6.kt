package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.LibraryFilter
import com.belrarel.maozhizhi.domain.LibrarySort
import kotlin.math.max

@Composable
private fun LibraryDetails(project: KnittingProject, grid: Boolean) {
    val theme = LocalYarnTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // In the grid, minLines = 2 reserves two lines even for short names so cards keep one
        // height. The list allows up to three lines with no reserved space.
        Text(
            project.name,
            color = theme.ink,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            maxLines = if (grid) 2 else 3,
            minLines = if (grid) 2 else 1
        )
        // Unconfirmed projects show the draft title instead of row counts.
        Text(
            if (project.isConfirmed) stringResource(R.string.progress_summary, project.completedRows, project.totalRows)
            else stringResource(R.string.draft_title),
            color = theme.ink.copy(alpha = 0.65f),
            fontSize = 12.sp
        )
        if (project.staysOnDevice) {
            Text(stringResource(R.string.shaping_localReview), color = theme.accent, fontSize = 11.sp)
        }
        // The bar appears only when the row summary above is shown.
        if (project.isConfirmed) {
            LinearProgressIndicator(
                progress = { project.completedRows.toFloat() / max(1, project.totalRows) },
                color = theme.accent,
                trackColor = theme.companion.copy(alpha = 0.4f),
                modifier = Modifier.fillMaxWidth().height(4.dp),
                gapSize = 0.dp,
                drawStopIndicator = {}
            )
        }
    }
}

@Composable
private fun sortLabel(value: LibrarySort): String = stringResource(
    when (value) {
        LibrarySort.RECENT -> R.string.library_sort_recent
        LibrarySort.NAME -> R.string.library_sort_name
        LibrarySort.PROGRESS -> R.string.library_sort_progress
        LibrarySort.MANUAL -> R.string.library_sort_manual
    }
)

@Composable
private fun filterLabel(value: LibraryFilter): String = stringResource(
    when (value) {
        LibraryFilter.ALL -> R.string.library_filter_all
        LibraryFilter.KNITTING -> R.string.library_filter_knitting
        LibraryFilter.ARCHIVED -> R.string.library_archive
        LibraryFilter.DRAFTS -> R.string.library_filter_drafts
        LibraryFilter.FINISHED -> R.string.library_filter_finished
    }
)
