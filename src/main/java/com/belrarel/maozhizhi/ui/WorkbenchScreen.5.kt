package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R

// Chart tool row: a row-count toggle on the left and zoom out / reset / zoom in buttons on the right.
@Composable
private fun ChartTools(
    threeRows: Boolean,
    fitWidth: Boolean,
    onToggleRows: () -> Unit,
    onFit: () -> Unit,
    onZoomOut: () -> Unit,
    onZoomIn: () -> Unit,
) {
    val theme = LocalYarnTheme.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onToggleRows) {
            // The label shows the current row mode, not the mode a tap switches to.
            Text(stringResource(if (threeRows) R.string.view_three else R.string.view_one), color = theme.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        // Takes the leftover width so the zoom group sits at the far end of the row.
        Spacer(Modifier.weight(1f))
        // One shared rounded background behind all three buttons, so they read as a single group.
        Row(
            Modifier.background(theme.companion.copy(alpha = 0.16f), RoundedCornerShape(12.dp)),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button keeps a 44dp touch target while its icon is drawn at 20dp.
            IconButton(onZoomOut, Modifier.size(44.dp)) {
                Icon(
                    Icons.Outlined.ZoomOut,
                    contentDescription = stringResource(R.string.refine_zoom_out),
                    tint = theme.ink.copy(alpha = 0.66f),
                    modifier = Modifier.size(20.dp),
                )
            }
            // Highlighted while the chart is fitted to the width.
            IconButton(onFit, Modifier.size(44.dp)) {
                // Only this icon's tint follows state; the zoom icons keep a fixed dimmed ink
                // tint.
                Icon(
                    Icons.Outlined.RestartAlt,
                    contentDescription = stringResource(R.string.zoom_reset),
                    tint = if (fitWidth) theme.accent else theme.ink.copy(alpha = 0.66f),
                    modifier = Modifier.size(20.dp),
                )
            }
            IconButton(onZoomIn, Modifier.size(44.dp)) {
                Icon(
                    Icons.Outlined.ZoomIn,
                    contentDescription = stringResource(R.string.refine_zoom_in),
                    tint = theme.ink.copy(alpha = 0.66f),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

// Small clickable text label with a tinted background when active.
@Composable
private fun ToolButton(label: String, onClick: () -> Unit, active: Boolean = false) {
    val theme = LocalYarnTheme.current
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) theme.accent.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        color = theme.accent,
        fontSize = 12.sp,
    )
}
