/*
 * Shared Compose pieces for the knitting screens: buttons, rows, dialogs, chart previews and
 * chips, plus two plain time formatters and a system animation check. Every composable reads its
 * colours from LocalYarnTheme.current, so it follows whatever theme is provided above it. The
 * exceptions are the theme picker cards, which paint each card in its own theme. The chart
 * previews in the stitch legend and block thumbnail reuse ChartCanvas with an empty selection and
 * no labels. RunChips keeps no selection state of its own: the caller passes the selected columns
 * in and receives changes through onSelect.
 */
package com.belrarel.maozhizhi.ui

import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.ChartBlock
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.StitchRun
import com.belrarel.maozhizhi.domain.hasTechniques
import com.belrarel.maozhizhi.domain.rowPlan
import java.util.Locale
import kotlin.math.roundToLong

/** Solid-fill primary button. Set [enabled] false for the disabled state. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fill: Color? = null,
    onClick: () -> Unit,
) {
    val t = LocalYarnTheme.current
    // A caller-supplied fill replaces the theme's pink. The disabled look below reuses that same
    // hue at 30% alpha.
    val base = fill ?: t.pink
    // clickable sits before padding, so the whole padded area takes taps. With enabled false, taps
    // are ignored and onClick never runs.
    Row(
        modifier
            .fillMaxWidth()
            .background(if (enabled) base else base.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { Text(text, color = t.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
}

/** A screen's top row: a back button and the screen's title. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    val t = LocalYarnTheme.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // IconButton calls onBack on tap. The arrow uses the auto-mirrored icon, so it flips in
        // right-to-left layouts.
        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = t.ink) }
        // Long titles stay on one line and end in an ellipsis instead of wrapping the header.
        Text(title, color = t.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Inline error message with an optional retry button. */
@Composable
fun ErrorBanner(message: String, onRetry: (() -> Unit)? = null) {
    val t = LocalYarnTheme.current
    // The banner's background is a fixed colour literal rather than a theme colour, so it looks
    // the same under every theme.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFFFFF0CB)).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all the width the retry button does not need, so a long
        // message wraps instead of pushing the button off the row.
        Text(message, color = t.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // With no callback the banner only shows text and has no action.
        if (onRetry != null) {
            TextButton(onClick = onRetry) { Text(stringResource(R.string.retry), color = t.ink) }
        }
    }
}

/** A light tinted card used to group related settings. */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val t = LocalYarnTheme.current
    // background comes before padding, so the tint covers the 14dp inset around the content.
    Column(
        modifier.fillMaxWidth()
            .background(t.companion.copy(alpha = 0.28f), RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        content()
    }
}

/** A labelled stepper row: [label] [−] value [+]. */
@Composable
fun StepperRow(
    label: String,
    value: Int,
    range: IntRange,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onChange: (Int) -> Unit,
) {
    val t = LocalYarnTheme.current
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = t.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Each button disables itself at its end of the range, and coerceIn keeps any result
        // inside the range. With range 1..10 and a value of 12 that lies outside it, minus stays
        // enabled and sends 11.coerceIn(1..10) = 10, while plus stays disabled.
        StepButton(Icons.Filled.Remove, stringResource(R.string.counter_minus), enabled && value > range.first) {
            onChange((value - 1).coerceIn(range))
        }
        // The fixed 52dp width keeps both buttons in place as the number gains or loses digits.
        Text(
            value.toString(),
            color = t.ink,
            fontFamily = FontFamily.Monospace,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.width(52.dp),
            textAlign = TextAlign.Center,
        )
        StepButton(Icons.Filled.Add, stringResource(R.string.counter_plus), enabled && value < range.last) {
            onChange((value + 1).coerceIn(range))
        }
    }
}

/**
 * A 40dp square tap target whose pink tint drops from 0.55 to 0.18 alpha when disabled.
 * clickable(enabled = false) then ignores taps.
 */
@Composable
private fun StepButton(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    val t = LocalYarnTheme.current
    Row(
        Modifier
            .size(40.dp)
            .background(t.pink.copy(alpha = if (enabled) 0.55f else 0.18f), RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { Icon(icon, contentDescription = label, tint = t.ink, modifier = Modifier.size(18.dp)) }
}

/** A labelled switch with an optional secondary caption. */
@Composable
fun ToggleRow(label: String, checked: Boolean, caption: String? = null, onChange: (Boolean) -> Unit) {
    val t = LocalYarnTheme.current
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = t.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The switch only shows checked. It moves when the caller feeds back a new value after
            // onChange.
            Switch(checked = checked, onCheckedChange = onChange)
        }
        // The caption is optional and drawn at 60% ink alpha below the label row.
        if (caption != null) Text(caption, color = t.ink.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}

/** Legend of all known stitch symbols with their labels. */
@Composable
fun StitchLegend(modifier: Modifier = Modifier) {
    val t = LocalYarnTheme.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.shaping_legend), color = t.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // Entries appear in enum declaration order, with UNKNOWN left out.
        Stitch.entries.filter { it != Stitch.UNKNOWN }.forEach { stitch ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // NO_STITCH gets a plain dot in a 28dp slot instead of a chart cell.
                if (stitch == Stitch.NO_STITCH) {
                    Text("·", color = t.ink, modifier = Modifier.width(28.dp))
                } else {
                    // One cell per cable strand, so a cable shows at its full width.
                    val cells = List(stitch.cableWidth ?: 1) { Cell(stitch) }
                    // A plain stitch is one cell at size 28. A cable uses cableWidth cells at size
                    // 10, so a four-strand cable draws four small cells instead of one large one.
                    ChartCanvas(
                        rows = listOf(cells),
                        selectedColumns = emptyList(),
                        labels = emptyList(), activeIndex = null, showLabels = false,
                        cellSize = if (stitch.cableWidth == null) 28f else 10f,
                    )
                }
                Text(
                    stitchLabel(stitch),
                    color = t.ink,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** Shaping context and stitch count check for [row]. */
@Composable
fun ShapingRowSummary(project: KnittingProject, row: Int) {
    val t = LocalYarnTheme.current
    // Returning before any layout means a project without shaping draws nothing here.
    if (!project.hasShaping) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // rowPlan may give null for a row. Then the pass, note and held lines are all skipped.
        project.rowPlan(row)?.let { plan ->
            plan.pass?.let { Text(it, fontSize = 12.sp) }
            plan.note?.let { Text(it, fontSize = 12.sp) }
            // Held counts show only when positive. A null count counts as 0 and is hidden.
            if ((plan.heldBefore ?: 0) > 0) {
                Text(stringResource(R.string.technique_heldBefore, plan.heldBefore ?: 0), fontSize = 12.sp)
            }
            if ((plan.heldAfter ?: 0) > 0) {
                Text(stringResource(R.string.technique_heldAfter, plan.heldAfter ?: 0), fontSize = 12.sp)
            }
        }
        if (project.hasTechniques) {
            Text(stringResource(R.string.technique_countCheckOnly), fontSize = 12.sp)
        }
        // The balance is computed for every row, even on row 1 when the cast-on text replaces it.
        val balance = project.balance(row)
        // Comparing to true treats a null firstRowIsCastOn as false. On a cast-on first row the
        // text shows castOnStitches, or 0 when that is null.
        val countText = if (row == 1 && project.firstRowIsCastOn == true) {
            stringResource(R.string.shaping_castOn, project.castOnStitches ?: 0)
        } else {
            stringResource(R.string.shaping_balance, balance.consumed, balance.produced)
        }
        Text(countText, color = t.ink, fontSize = 12.sp)

        val address = project.addressOf(row)
        // Circular knitting takes priority. Otherwise rightToLeft(row) chooses between the
        // right-to-left and left-to-right text.
        Text(
            stringResource(
                if (project.rules.circular == true) R.string.shaping_circular
                else if (project.rightToLeft(row)) R.string.shaping_rtl else R.string.shaping_ltr
            ),
            color = t.ink,
            fontSize = 12.sp,
        )
        // With no address for the row, the block name and section note lines are skipped.
        if (address != null) {
            // An out-of-range block index still adds a Text line, but with an empty name.
            val blockName = project.blocks.getOrNull(address.blockIndex)?.name ?: ""
            Text(blockName, color = t.ink, fontSize = 12.sp)
            // The note appears only when the section index is valid and its startNote is non-null.
            project.sections.getOrNull(address.sectionIndex)?.startNote?.let {
                Text(it, color = t.ink, fontSize = 12.sp)
            }
        }
    }
}

/** Theme picker: one card per theme with its colour swatches; tapping a card selects that theme. */
@Composable
fun ThemePickerDialog(selected: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    val t = LocalYarnTheme.current
    // Tapping a theme only calls onSelect, so the dialog stays open until Done or onDismissRequest
    // calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = t.paper,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.done), color = t.accent)
            }
        },
        title = { Text(stringResource(R.string.theme_title), color = t.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.theme_intro),
                    color = t.ink.copy(alpha = 0.7f), fontSize = 13.sp)
                // Each card uses its own theme's colours, so it previews that theme rather than
                // the current one.
                YarnTheme.all.forEach { theme ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(theme.companion.copy(alpha = 0.28f), RoundedCornerShape(16.dp))
                            .clickable { onSelect(theme.id) }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top) {
                            // The swatches run pink, companion, paper, each with a faint ink
                            // border so light colours stay visible on the card.
                            listOf(theme.pink, theme.companion, theme.paper).forEach { sw ->
                                Column(
                                    Modifier.size(22.dp)
                                        .background(sw, RoundedCornerShape(6.dp))
                                        .border(1.dp, theme.ink.copy(alpha = 0.10f),
                                            RoundedCornerShape(6.dp)),
                                ) {}
                            }
                        }
                        // Adding an Int to a Char gives a letter, so id 0 shows "A" and id 2 shows
                        // "C".
                        Text("${'A' + theme.id} · ${stringResource(theme.nameRes)}",
                            color = theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f))
                        // The check mark appears only on the card whose id equals selected.
                        if (selected == theme.id) {
                            Icon(Icons.Filled.Check, contentDescription = null, tint = theme.accent)
                        }
                    }
                }
            }
        },
    )
}

/**
 * Tappable chips for a row's stitch runs. Tapping a chip selects its columns, tapping the
 * selected chip again clears the selection. Columns listed in [groupColumns] get a tinted
 * band and scroll their chip into view; the selected chip gets a border and a filled
 * triangle in its top-right corner.
 */
@Composable
fun RunChips(
    runs: List<StitchRun>,
    selectedColumns: List<Int>,
    onSelect: (List<Int>) -> Unit,
    prominent: Boolean = false,
    modifier: Modifier = Modifier,
    groupColumns: List<Int> = emptyList(),
) {
    val t = LocalYarnTheme.current
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        runs.forEach { run ->
            val requester = remember { BringIntoViewRequester() }
            // The effect restarts whenever groupColumns changes. Each chip whose columns overlap
            // the new group then asks to be scrolled into view.
            LaunchedEffect(groupColumns) {
                if (run.columns.any { it in groupColumns }) requester.bringIntoView()
            }
            // Selection is exact list equality. A selectedColumns list that is a subset of the
            // run, or has a different order, does not mark the chip.
            val selected = selectedColumns == run.columns
            // This finds positions within the run, not chart columns. With run.columns [4, 5, 6,
            // 7] and group [6, 7, 9], inGroup is [2, 3].
            val inGroup = run.columns.indices.filter { run.columns[it] in groupColumns }
            val groupHighlight = inGroup.isNotEmpty()
            // clip comes before drawWithContent, so the band and triangle are cut to the rounded
            // corners. The accent border marks both selected and grouped chips.
            Row(
                Modifier
                    .bringIntoViewRequester(requester)
                    .heightIn(min = 44.dp)
                    .background(run.chipColor, RoundedCornerShape(12.dp))
                    .then(
                        if (selected || groupHighlight)
                            Modifier.border(2.dp, t.accent, RoundedCornerShape(12.dp))
                        else Modifier
                    )
                    .clip(RoundedCornerShape(12.dp))
                    .drawWithContent {
                        // The content is drawn first, so the tint and triangle paint over the
                        // label.
                        drawContent()
                        if (groupHighlight) {
                            // The chip's width is split evenly per column. The band runs from the
                            // first to the last matched position, including any gaps between them.
                            // At 200px wide with 4 columns, colPx is 50, and inGroup [2, 3] tints
                            // x from 100 for 100px.
                            val colPx = size.width / run.columns.size.coerceAtLeast(1)
                            val tint = t.accent.copy(alpha = 0.12f)
                            drawRect(
                                color = tint,
                                topLeft = Offset(inGroup.first() * colPx, 0f),
                                size = Size(
                                    (inGroup.last() - inGroup.first() + 1) * colPx, size.height
                                ),
                            )
                        }
                        if (selected) {
                            // The leg is capped at half the chip height, so the triangle stays in
                            // the top half of a short chip.
                            val leg = minOf(18.dp.toPx(), size.height / 2)
                            drawPath(
                                Path().apply {
                                    // The triangle's corners are the top edge 'leg' from the
                                    // right, the top-right corner, and the right edge 'leg' down.
                                    moveTo(size.width - leg, 0f)
                                    lineTo(size.width, 0f)
                                    lineTo(size.width, leg)
                                    close()
                                },
                                t.accent,
                            )
                        }
                    }
                    .clickable {
                        // Tapping the selected chip again clears the selection.
                        onSelect(if (selected) emptyList() else run.columns)
                    }
                    .padding(horizontal = if (prominent) 16.dp else 11.dp, vertical = if (prominent) 12.dp else 9.dp),
            ) {
                // The label shrinks step-wise to fit on a single line.
                BasicText(
                    text = runLabel(run),
                    style = TextStyle(color = t.ink, fontWeight = FontWeight.Medium),
                    autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = if (prominent) 20.sp else 15.sp),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/** Formats [seconds] as h:mm:ss, or as m:ss when under an hour. */
fun formatDuration(seconds: Double): String {
    // Negative input is clamped to 0 and the value rounds to the nearest second. 3725.4 becomes
    // 3725, giving 1:02:05, and 59.6 becomes 60, giving 1:00.
    val total = seconds.coerceAtLeast(0.0).roundToLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Locale.US keeps the digits and separators the same whatever the device locale is.
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s)
    else "%d:%02d".format(Locale.US, m, s)
}

/** Formats [seconds] as h:mm:ss, always including the hours. */
fun clockValue(seconds: Double): String {
    // Hours do not wrap at a day: 90000 seconds gives 25:00:00, and 45 gives 0:00:45.
    val t = seconds.coerceAtLeast(0.0).roundToLong().toInt()
    return "%d:%02d:%02d".format(Locale.US, t / 3600, (t / 60) % 60, t % 60)
}

/** True when the system animator duration scale is zero, i.e. animations are turned off. */
@Composable
fun rememberReduceMotion(): Boolean {
    val context = LocalContext.current
    // The value is read once per context and remembered. A change to the setting is not seen while
    // the same context stays in composition. An unset value defaults to 1, which means motion is
    // on.
    return remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

/**
 * A compact read-only thumbnail of a block's last [rows] chart rows, drawn with the same
 * [ChartCanvas] as the editor in reversed row order. The caller sizes it via [modifier].
 */
@Composable
fun BlockThumbnail(block: ChartBlock, rows: Int = 6, modifier: Modifier = Modifier) {
    // takeLast keeps the final rows, and reversed draws the last one first. With ten rows and rows
    // = 6, rows at indices 9 down to 4 are drawn. A block with fewer rows shows all of them.
    ChartCanvas(
        rows = block.cells.takeLast(rows).reversed(),
        selectedColumns = emptyList(),
        labels = emptyList(), activeIndex = null, showLabels = false,
        cellSize = 3f,
        modifier = modifier,
    )
}

/**
 * Secondary text in the muted ink colour, cut off with an ellipsis after two lines.
 */
@Composable
fun Caption(text: String) {
    val t = LocalYarnTheme.current
    Text(text, color = t.mutedInk, fontSize = 12.sp, maxLines = 2,
        overflow = TextOverflow.Ellipsis)
}

/**
 * A fixed 8dp vertical gap.
 */
@Composable
fun Spacer8() { Spacer(Modifier.height(8.dp)) }
