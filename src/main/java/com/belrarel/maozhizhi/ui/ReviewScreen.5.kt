package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.ChartBlock
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.PatternSection
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.empty

@Composable
private fun SectionRow(
    section: PatternSection,
    project: KnittingProject,
    onOpen: () -> Unit,
    onDelete: () -> Unit
) {
    val theme = LocalYarnTheme.current
    val block = project.blocks.firstOrNull { it.id == section.blockID }
    // A blank section name falls back to the block's name, then to the untitled label when no
    // block matches.
    val title = section.name.trim().ifEmpty { block?.name ?: stringResource(R.string.project_untitledSection) }
    // A section whose block is not found shows 0 columns.
    val columns = block?.columns ?: 0

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Only the text area opens the section, so tapping delete never also opens it.
        Column(
            modifier = Modifier.weight(1f).clickable(onClick = onOpen),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(text = title, color = theme.ink, fontWeight = FontWeight.Medium, fontSize = 13.sp)
            Text(
                text = stringResource(R.string.project_columnsRows, columns, section.rowCount),
                color = theme.ink.copy(alpha = 0.6f),
                fontSize = 11.sp
            )
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = null, tint = theme.ink, modifier = Modifier.size(20.dp))
        }
    }
}

/** 添加花样弹层：选织片或新建织片。 */
@Composable
private fun PickBlockDialog(project: KnittingProject, onMessage: (String) -> Unit, onDone: () -> Unit) {
    var newOpen by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(R.string.pattern_addSection)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val blocks = project.blocks
                if (blocks.isNotEmpty()) {
                    Text(stringResource(R.string.pattern_chooseBlock), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Column(
                        modifier = Modifier.weight(1f, fill = false),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        blocks.forEach { block ->
                            OutlinedButton(onClick = { onMessage("add:${block.id}"); onDone() }) {
                                Text(block.name)
                            }
                        }
                    }
                } else {
                    Text(stringResource(R.string.pattern_noBlocksHint), color = LocalYarnTheme.current.ink.copy(alpha = 0.6f), fontSize = 12.sp)
                }
                OutlinedButton(onClick = { newOpen = true }) { Text(stringResource(R.string.pattern_newBlock)) }
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text(stringResource(R.string.common_cancel)) } }
    )

    // The editor is drawn over the picker while the picker stays open.
    if (newOpen) {
        BlockEditorDialog(
            title = stringResource(R.string.pickBlock_newTitle),
            initial = "",
            confirmLabel = stringResource(R.string.common_create),
            expression = true,
            onConfirm = { name ->
                newOpen = false
                onMessage("new:${name.trim()}")
                onDone()
            },
            onDismiss = { newOpen = false }
        )
    }
}

/** 针型调色板：列出全部针型，点选即回调。 */
@Composable
private fun StitchPalette(
    onPick: (Stitch) -> Unit
) {
    val theme = LocalYarnTheme.current

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Chips follow the declaration order of the Stitch entries.
        Stitch.entries.forEach { stitch ->
            Text(
                text = stitchLabel(stitch),
                color = theme.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .background(theme.pink.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                    .clickable { onPick(stitch) }
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            )
        }
    }
}

/**
 * 对齐的逐行审阅：把一行按等宽格展开。
 */
@Composable
fun AlignedRowReview(
    store: ProjectStore,
    block: ChartBlock,
    row: Int,
    column: Int?, // null = 整行
    onCell: (Int) -> Unit
) {
    val theme = LocalYarnTheme.current
    // 整行时只展开到该行最后一个非空格
    val columnsSlots = if (column == null) {
        // A missing row or a row with no filled cell still gets one slot. For example, cells [x,
        // empty, y, empty] give last index 2, so 3 slots.
        maxOf(1, (block.cells.getOrNull(row)?.indexOfLast { !it.empty } ?: 0) + 1)
    } else {
        // With a single column chosen, the strip spans every column of the block so the highlight
        // lands at its true position.
        block.columns
    }

    Text(
        stringResource(R.string.review_sourceStrip),
        color = theme.ink.copy(alpha = 0.7f),
        fontSize = 11.sp
    )

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val gapDp = 2
        // Each cell is (width minus the gaps) divided by the slot count, floored, and never below
        // 4dp. For example, 300dp and 10 slots give (300 - 18) / 10 = 28.2, so 28dp. With very
        // many slots, the 4dp floor can make the row wider than the available width.
        val heightDp = maxOf(4, ((maxWidth.value - (columnsSlots - 1) * gapDp.toFloat()) / columnsSlots).toInt())
        val cellSize = heightDp.dp

        Row(horizontalArrangement = Arrangement.spacedBy(gapDp.dp)) {
            repeat(columnsSlots) { visualColumn ->
                val highlighted = column == null || visualColumn + 1 == column
                Box(
                    modifier = Modifier
                        .size(cellSize)
                        .background(
                            if (highlighted) theme.pink else theme.pink.copy(alpha = 0.3f),
                            RoundedCornerShape(2.dp)
                        )
                        .clickable { onCell(visualColumn + 1) }
                )
            }
        }
    }
}
