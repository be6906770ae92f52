package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import com.belrarel.maozhizhi.domain.StitchRun

suspend fun scrollToGroupColumn(
    run: StitchRun,
    groupColumns: List<Int>,
    intoView: BringIntoViewRequester,
) {
    // Scrolls only if the first group column lies within the run's columns. An empty list never
    // scrolls.
    if (groupColumns.firstOrNull() in run.columns) intoView.bringIntoView()
}
