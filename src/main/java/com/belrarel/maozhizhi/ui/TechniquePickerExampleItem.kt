/*
 * Draws one example row of a lazy list, read by index from the list the item was built with. A
 * title button toggles an inline chart preview. When the preview is expanded, a second button
 * hands the example to onExample and then calls onDismiss. The expanded flag is held as remembered
 * state inside the item.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.belrarel.maozhizhi.domain.TechniqueExample

private class TechniquePickerExampleItem(
    private val items: List<TechniqueExample>,
    private val onExample: (TechniqueExample) -> Unit,
    private val onDismiss: () -> Unit,
    private val density: Density,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ex = items[index]
        // The row starts collapsed, and the flag is lost when the item leaves composition.
        var expanded by remember { mutableStateOf(false) }
        val res = LocalResources.current
        // Only the first configured locale is checked: a Chinese language shows the zh title, and
        // any other language shows en.
        val isZh = res.configuration.locales[0].language == "zh"
        val title = if (isZh) ex.zh else ex.en
        TextButton(
            onClick = { expanded = !expanded },
            content = { Text(title) },
        )
        if (expanded) {
            val exPkg = ex.chartPackage
            // This needs at least one block. If techniqueCells is null, the preview is skipped but
            // the pick button still appears.
            val exOrig = exPkg.blocks.first().techniqueCells
            if (exOrig != null) {
                ChartCanvas(
                    rows = exOrig.reversed(),
                    labels = emptyList(),
                    activeIndex = null,
                    cellSize = with(density) { 22.dp.toPx() },
                    showLabels = false,
                )
            }
            TextButton(
                onClick = remember(onExample, ex, onDismiss) {
                    {
                        onExample(ex)
                        onDismiss()
                    }
                },
                content = emptyButtonContent(),
            )
        }
    }
}

internal fun emptyButtonContent(): @Composable (RowScope.() -> Unit) = {}
