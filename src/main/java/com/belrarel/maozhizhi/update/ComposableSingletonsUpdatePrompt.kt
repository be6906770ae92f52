/*
 * Keeps one shared composable lambda that shows the localized "update later" text, for use as the
 * content of a row-scoped slot.
 */
package com.belrarel.maozhizhi.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belrarel.maozhizhi.R

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsUpdatePrompt {
    val laterLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_later)) }
}
