package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
private fun BlockPicker(project: KnittingProject, selected: Int, onSelect: (Int) -> Unit) {
    val theme = LocalYarnTheme.current
    var open by remember { mutableStateOf(false) }
    // The Box wraps the row so the dropdown opens anchored to it.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = true }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.review_block), fontSize = 14.sp, color = theme.ink,
                modifier = Modifier.width(64.dp)
            )
            // An out-of-range selection, including any index into an empty block list, shows a
            // blank name instead of throwing.
            val name = project.blocks.getOrNull(selected)?.name ?: ""
            Text(
                name, fontSize = 15.sp, color = theme.accent,
                fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f)
            )
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = theme.accent)
        }
        // Dismissing the menu without picking an item leaves the selection unchanged and never
        // calls onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Labels count blocks from 1, but onSelect always receives the 0-based list index,
            // e.g. the label "2" reports index 1.
            project.blocks.forEachIndexed { i, b ->
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.block_number, i + 1) + " · " + b.name) },
                    onClick = { open = false; onSelect(i) }
                )
            }
        }
    }
}

private fun sectionEditorLambda3(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun sectionEditorLambda2(state: MutableState<Boolean>): Boolean = state.value

@Composable
private fun SectionEditor(
    project: KnittingProject,
    index: Int,
    section: PatternSection,
    onEdit: ((KnittingProject, Int) -> Unit) -> Unit
) {
    val theme = LocalYarnTheme.current
    // The block is matched by id, not by position, so section order need not follow block order.
    val block = project.blocks.firstOrNull { it.id == section.blockID }
    // Row count of the referenced chart block, 1 when the block is missing
    val size = block?.cells?.size ?: 1
    // Remembered across recompositions; starts false each time the editor enters composition.
    val state = remember { mutableStateOf(false) }
    SectionCard { sectionEditorLambda4(section, onEdit, size, index, theme, project, state) }
}
