package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belrarel.maozhizhi.R

/**
 * ProjectExtras 使用的单例 Composable lambda。
 */
internal object ComposableSingletons {
  // 单例 JVM 类，用于容纳生成的 Lambda
  internal object ProjectExtras {
    // 单例 Lambda 字段。类型为 @Composable RowScope.() -> Unit。
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.cancel))
    }

    // 单例 Lambda 字段。类型为 @Composable RowScope.() -> Unit。
    internal val doneLabel: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.done))
    }

    // 单例 Lambda 字段。类型为 @Composable RowScope.() -> Unit。
    internal val removeCoverLabel: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.notes_removeCover))
    }

    // 单例 Lambda 字段。类型为 @Composable () -> Unit。
    internal val needlePlaceholder: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.notes_needle_placeholder))
    }

    // 单例 Lambda 字段。类型为 @Composable () -> Unit。
    internal val removeNeedleIcon: @Composable (() -> Unit) = {
      Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.delete))
    }

    // 单例 Lambda 字段。类型为 @Composable RowScope.() -> Unit。
    internal val addNeedleLabel: @Composable (RowScope.() -> Unit) = {
      Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = null
      )
      Text(text = stringResource(R.string.notes_addNeedle))
    }

    // 单例 Lambda 字段。类型为 @Composable () -> Unit。
    internal val yarnPlaceholder: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.notes_yarn_placeholder))
    }

    // 单例 Lambda 字段。类型为 @Composable () -> Unit。
    internal val removeYarnIcon: @Composable (() -> Unit) = {
      Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.delete))
    }

    // 单例 Lambda 字段。类型为 @Composable RowScope.() -> Unit。
    internal val addYarnLabel: @Composable (RowScope.() -> Unit) = {
      Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = null
      )
      Text(text = stringResource(R.string.notes_addYarn))
    }

    // 单例 Lambda 字段。类型为 @Composable () -> Unit。
    internal val memoLabel: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.notes_memo))
    }

    // 单例 Lambda 字段。类型为 @Composable RowScope.() -> Unit。
    internal val completionDoneLabel: @Composable (RowScope.() -> Unit) = {
      Text(text = stringResource(R.string.done))
    }

    // 单例 Lambda 字段。类型为 @Composable () -> Unit。
    internal val workFinishedLabel: @Composable (() -> Unit) = {
      Text(text = stringResource(R.string.work_finished))
    }
  }
}
