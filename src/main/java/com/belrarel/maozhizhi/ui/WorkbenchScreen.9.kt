package com.belrarel.maozhizhi.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.KnittingProject
import java.util.Locale

/** 进度条：带"已完成"标签 + "n / total" 小字。 */
@Composable
private fun ProgressSummary(project: KnittingProject) {
    val theme = LocalYarnTheme.current
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.progress_completedShort),
            color = theme.ink.copy(alpha = 0.65f),
            fontSize = 11.sp,
        )
        // %02d pads the completed count to two digits, so 7 of 120 shows "07 / 120". Locale.US
        // keeps ASCII digits whatever the device locale.
        Text(
            "%02d / %d".format(Locale.US, project.completedRows, project.totalRows),
            color = theme.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The divisor is floored at 1, so a zero totalRows cannot divide by zero. For example, 12
        // of 48 rows gives 0.25. The lambda is rebuilt only when project changes.
        val progress = remember(project) {
            { project.completedRows.toFloat() / maxOf(1, project.totalRows).toFloat() }
        }
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().height(5.dp),
            color = theme.accent,
            trackColor = theme.companion.copy(alpha = 0.4f),
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
    }
}

/**
 * 长按计数按钮(点击区≥48dp)。idle=仅点 +1;按住=持续累加。
 * semantics onClick=单次 +1(无障碍)。
 */
@Composable
private fun HoldCounter(
    enabled: Boolean,
    onTap: () -> Unit,
    onRepeat: (Int) -> Unit,
    fill: Color,
    compact: Boolean = false,
    pulse: Boolean = false,
    content: @Composable () -> Unit,
) {
    val theme = LocalYarnTheme.current
    val reduceMotion = com.belrarel.maozhizhi.ui.rememberReduceMotion()
    // 仅 UI 按压高亮(轻缩放);此处不振。
    val pressed = remember { mutableStateOf(false) }
    // 始终最新的回调——长按(pointerInput, key=enabled)协程内不随重组陈旧。
    val currentTap by rememberUpdatedState(onTap)
    val currentRepeat by rememberUpdatedState(onRepeat)
    // The button grows to 1.1 only while pressed, enabled and without reduced motion. Reduced
    // motion also makes the tween instant.
    val scale by animateFloatAsState(
        targetValue = if (pressed.value && enabled && !reduceMotion) 1.1f else 1f,
        animationSpec = tween(durationMillis = if (reduceMotion) 0 else 120),
        label = "counterPress",
    )

    // Background and pulse border share this shape, so the outline matches the fill.
    val shape = RoundedCornerShape(16.dp)
    // Both sizes, 54×50 and 62×54, keep the touch target at least 48dp.
    Box(
        modifier = Modifier
            .size(width = if (compact) 54.dp else 62.dp, height = if (compact) 50.dp else 54.dp)
            .scale(scale)
            .background(if (enabled) fill else fill.copy(alpha = 0.25f), shape)
            .then(if (pulse) Modifier.border(2.dp, theme.accent, shape) else Modifier)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // When disabled, it returns false so the action reports not handled. An
                // accessibility click is always a single tap, never a repeat.
                onClick { if (enabled) { currentTap(); true } else false }
            }
            .pointerInput(enabled) {
                // This loops once per gesture. The pointer block restarts only when enabled
                // changes, because the callbacks come through updated state.
                awaitEachGesture {
                    // idle=仅点 +1;按住=持续累加。
                    holdCounterGesture(enabled, pressed, { currentTap() }, { d -> currentRepeat(d) })
                }
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}
