/*
 * Draws one technique symbol per lazy-list index as a full-width, square-cornered button, followed
 * by a faint divider. Tapping passes the symbol to onPick and then calls onDismiss, so a choice
 * also closes the picker. The button's content stacks the symbol's span strip, a bold title and a
 * smaller muted detail. The theme supplies both ink colours.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belrarel.maozhizhi.domain.TechniqueSymbol

private class TechniquePickerSymbolItem(
    private val items: List<TechniqueSymbol>,
    private val onPick: (TechniqueSymbol) -> Unit,
    private val onDismiss: () -> Unit,
    private val theme: YarnTheme,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val symbol = items[index]
        TextButton(
            onClick = remember(onPick, symbol, onDismiss) {
                {
                    onPick(symbol)
                    onDismiss()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RectangleShape,
        ) {
            TechniqueSymbolLabel(symbol, theme)
        }
        // The divider is drawn under every row, including the last, in theme ink at 8% alpha.
        HorizontalDivider(color = theme.ink.copy(alpha = 0.08f))
    }
}

/**
 * The symbol's span strip, title and detail, laid out as in the picker's symbol cards.
 */
@Composable
private fun TechniqueSymbolLabel(symbol: TechniqueSymbol, theme: YarnTheme) {
    // The three parts are spaced 8 dp apart vertically.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TechniqueSpanStrip(symbol, Modifier.fillMaxWidth(), 24.dp)
        Text(techniqueTitle(symbol), color = theme.ink, fontWeight = FontWeight.Bold)
        // The detail uses 12 sp text with a 19 sp line height, which leaves extra space between
        // wrapped lines.
        Text(techniqueDetail(symbol), color = theme.mutedInk, lineHeight = 19.sp, fontSize = 12.sp)
    }
}
