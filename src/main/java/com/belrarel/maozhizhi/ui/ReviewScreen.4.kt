package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.PatternSection

@Composable
private fun SectionRow(
    section: PatternSection,
    edit: ((KnittingProject, Int) -> Unit) -> Unit,
    maxRow: Int,
    index: Int,
    theme: YarnTheme,
    project: KnittingProject,
    blockMenuOpen: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.section_number, index + 1), color = theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        // Swaps this section with the one above it
        val moveSectionUp = remember(edit) {
            {
                edit { next, i ->
                    val sections = next.sections.toMutableList()
                    val previous = sections[i - 1]
                    sections[i - 1] = sections[i]
                    sections[i] = previous
                    next.sections = sections
                    // Every edit in this row clears the confirmed flag, so the rules must be
                    // confirmed again after any change.
                    next.rules.confirmed = false
                }
            }
        }
        // The button is disabled and dimmed on the first section, which has nothing above it. This
        // keeps i - 1 in range for the swap.
        Icon(Icons.Filled.ArrowUpward, stringResource(R.string.section_moveUp),
            Modifier.size(40.dp).clickable(enabled = index > 0, onClick = moveSectionUp).padding(10.dp),
            tint = if (index == 0) theme.ink.copy(alpha = 0.25f) else theme.accent)

        val deleteSection = remember(edit) {
            {
                edit { next, i ->
                    val sections = next.sections.toMutableList()
                    sections.removeAt(i)
                    next.sections = sections
                    next.rules.confirmed = false
                }
            }
        }
        // Deletion is disabled while only one section remains, so this row never empties the list.
        Icon(Icons.Filled.Delete, stringResource(R.string.delete),
            Modifier.size(40.dp).clickable(enabled = project.sections.size > 1,onClick = deleteSection).padding(10.dp),
            tint = if (project.sections.size == 1) theme.ink.copy(alpha = 0.25f) else theme.accent)
    }
    Box {
        val block = project.blocks.firstOrNull { it.id == section.blockID }
        // A section whose blockID matches no block shows an empty label.
        val blockLabel = block?.name ?: ""
        val openBlockMenu = remember { { blockMenuOpen.value = true } }
        Text(
            blockLabel,
            Modifier.clickable(onClick = openBlockMenu).padding(horizontal = 0.dp, vertical = 6.dp),
            color = theme.accent, fontSize = 14.sp
        )
        val closeBlockMenu = remember { { blockMenuOpen.value = false } }
        DropdownMenu(
            blockMenuOpen.value,
            onDismissRequest = closeBlockMenu
        ) {
            // This index shadows the section index, and menu items are labelled by block position,
            // not by block name.
            project.blocks.forEachIndexed { index, block ->
                // Assigns the chosen block to this section and closes the menu
                val selectBlock = remember(edit, block) {
                    {
                        edit { next, i ->
                            next.sections[i].blockID = block.id
                            next.rules.confirmed = false
                        }
                        // The menu closes only after the edit has been handed off.
                        blockMenuOpen.value = false
                    }
                }
                DropdownMenuItem(text = {
                    Text(stringResource(R.string.block_number, index + 1))
                },
                    onClick = selectBlock
                )
            }
        }
    }

    val setFirstRow = remember(edit) {
        { value: Int ->
            edit { next, i ->
                next.sections[i].firstRow = value
                next.rules.confirmed = false
            }
        }
    }

    // First row may not pass the last row. maxOf keeps the range non-empty, so a lastRow of 0
    // gives 1..1.
    StepperRow(
        stringResource(R.string.section_first, section.firstRow),
        section.firstRow, 1..maxOf(1, section.lastRow),
        section = setFirstRow
    )

    val setLastRow = remember(edit) {
        { value: Int ->
            edit { next, i ->
                next.sections[i].lastRow = value
                next.rules.confirmed = false
            }
        }
    }

    // Last row runs from firstRow up to maxRow. If firstRow already exceeds maxRow, e.g. 12
    // against 10, the range collapses to 12..12 instead of becoming empty.
    StepperRow(
        stringResource(R.string.section_last, section.lastRow),
        section.lastRow, section.firstRow..maxOf(section.firstRow, maxRow),
        section = setLastRow
    )

    val setRepeats = remember(edit) {
        { value: Int ->
            edit { next, i ->
                next.sections[i].repeats = value
                next.rules.confirmed = false
            }
        }
    }

    // The repeat count is held between 1 and 100.
    StepperRow(
        stringResource(R.string.section_repeats, section.repeats),
        section.repeats, 1..100,
        section = setRepeats
    )
}
