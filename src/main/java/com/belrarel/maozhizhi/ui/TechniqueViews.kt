/*
 * Compose screens and dialogs for knitting techniques: a full-screen picker for browsing and
 * searching technique symbols and examples, a form for a custom technique, a per-row plan editor,
 * a yarn colour dialog and a project legend. Every symbol preview goes through TechniqueSpanStrip,
 * which draws a one-row chart with ChartCanvas. The dialogs keep their edits in remembered local
 * state and report them only through their callbacks. RowPlanEditor instead sends a changed copy
 * of the plan on every edit, so the caller owns the plan. The picker can open
 * CustomTechniqueDialog, and a saved custom symbol is passed on through the picker's onPick.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.Cell
import com.belrarel.maozhizhi.domain.ChartRowPlan
import com.belrarel.maozhizhi.domain.KnittingProject
import com.belrarel.maozhizhi.domain.SourceTechniqueLibrary
import com.belrarel.maozhizhi.domain.Stitch
import com.belrarel.maozhizhi.domain.TechniqueExample
import com.belrarel.maozhizhi.domain.TechniqueExamples
import com.belrarel.maozhizhi.domain.TechniqueSymbol
import com.belrarel.maozhizhi.domain.techniqueCell
import java.util.Locale
import java.util.UUID

/**
 * Uses the Chinese fields when the first configured locale's language is "zh", so zh-CN and zh-TW
 * both count; every other language falls back to English.
 */
@Composable fun techniqueTitle(s: TechniqueSymbol): String = if (LocalResources.current.configuration.locales[0].language == "zh") s.zh else s.en
/**
 * Picks the detail text by the same first-locale rule as techniqueTitle.
 */
@Composable fun techniqueDetail(s: TechniqueSymbol): String = if (LocalResources.current.configuration.locales[0].language == "zh") s.detailZh else s.detailEn

@Composable
fun TechniqueSpanStrip(symbol: TechniqueSymbol, modifier: Modifier = Modifier, cellDp: Dp = 24.dp) {
    val density = LocalDensity.current
    // A span of 0 or less still draws one cell; a span of 3 draws three cells that carry the same
    // technique id.
    val span = symbol.span.coerceAtLeast(1)
    // Horizontal scrolling lets a wide span stay readable instead of being cut off at the card
    // edge.
    Box(modifier.heightIn(min = cellDp).horizontalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
        // One row holding the symbol repeated across its span.
        ChartCanvas(listOf(List(span) { techniqueCell(symbol.id) }), emptyList(), null, with(density) { cellDp.toPx() }, onCell = null)
    }
}

/**
 * Both pick callbacks are optional. The custom button appears only with onPick, and examples
 * appear only with onExample and an empty search. Any pick calls its callback and then onDismiss.
 */
@Composable fun TechniquePicker(onPick: ((TechniqueSymbol) -> Unit)? = null, onExample: ((TechniqueExample) -> Unit)? = null, onDismiss: () -> Unit) {
    val theme = LocalYarnTheme.current
    val density = LocalDensity.current
    var search by remember { mutableStateOf("") }
    var showCustom by remember { mutableStateOf(false) }
    // The custom dialog sits outside the picker Dialog. Saving forwards the new symbol and closes
    // the whole picker, while Cancel only hides the custom dialog.
    if (showCustom) CustomTechniqueDialog(onSave = { onPick?.invoke(it); onDismiss() }, onDismiss = { showCustom = false })
    // Turning off the platform width lets the Surface fill the screen, and safeDrawingPadding
    // keeps content clear of system bars and cutouts.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().safeDrawingPadding(), color = theme.paper) {
            Column {
                ScreenHeader(stringResource(R.string.technique_library), onDismiss)
                if (onPick != null) TextButton(onClick = { showCustom = true }) { Text(stringResource(R.string.technique_custom)) }
                OutlinedTextField(search, { search = it }, label = { Text(stringResource(R.string.technique_search)) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp))
                Text(stringResource(R.string.technique_legendPriority), modifier = Modifier.padding(20.dp), color = theme.ink, fontSize = 12.sp)
                // weight(1f) gives the list the height left under the header, the search field and
                // the priority note.
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp)) {
                    // Examples are not filtered by the search, so they are hidden as soon as any
                    // text is typed.
                    if (onExample != null && search.isEmpty()) {
                        item { Text(stringResource(R.string.technique_examplesHeader), fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp)) }
                        // The "example." prefix keeps example keys apart from symbol ids, since
                        // both share one LazyColumn.
                        items(TechniqueExamples.all, key = { "example." + it.id }) { example -> Card(Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable { onExample(example); onDismiss() }) { Column(Modifier.padding(14.dp)) { TechniqueSpanStrip(example.symbol, Modifier.fillMaxWidth(), 22.dp); Text(if (LocalResources.current.configuration.locales[0].language == "zh") example.zh else example.en, fontWeight = FontWeight.Bold); Text(techniqueDetail(example.symbol), fontSize = 12.sp) } } }
                    }
                    // The match is a case-insensitive substring test over the Chinese, English,
                    // abbreviation and Japanese names. For example, "k2" matches any symbol whose
                    // abbreviation contains "K2", and an empty search keeps every available
                    // symbol.
                    val symbols = SourceTechniqueLibrary.available.filter { search.isEmpty() || listOf(it.zh, it.en, it.abbr, it.japanese).any { v -> v.contains(search, ignoreCase = true) } }
                    items(symbols, key = { it.id }) { symbol ->
                        Card(Modifier.fillMaxWidth().padding(bottom = 10.dp).clickable { onPick?.invoke(symbol); onDismiss() }, colors = CardDefaults.cardColors(theme.paper)) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                TechniqueSpanStrip(symbol, Modifier.fillMaxWidth(), 24.dp)
                                Text(techniqueTitle(symbol), color = theme.ink, fontWeight = FontWeight.Bold)
                                Text(techniqueDetail(symbol), color = theme.mutedInk, lineHeight = 19.sp, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Starts collapsed and returns before drawing any fields until the toggle is pressed. Each field
 * edit sends onChange a copy with just that property changed.
 */
@Composable fun RowPlanEditor(plan: ChartRowPlan, onChange: (ChartRowPlan) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }) { Text(stringResource(R.string.technique_rowPlanAction)) }
    if (!expanded) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The pass name is cut to 80 characters, and clearing it stores null. The note below is
        // cut to 4000 characters but keeps an empty string rather than null.
        OutlinedTextField(plan.pass.orEmpty(), { onChange(plan.copy(pass = it.take(80).ifEmpty { null })) }, label = { Text(stringResource(R.string.technique_passName)) })
        OutlinedTextField(plan.note.orEmpty(), { onChange(plan.copy(note = it.take(4000))) }, label = { Text(stringResource(R.string.technique_rowNote)) })
        // A null side or direction shows as checked, and any tick writes an explicit true or false
        // into the plan.
        Row(verticalAlignment = Alignment.Top) { Checkbox(plan.rightSide ?: true, { onChange(plan.copy(rightSide = it)) }); Text(stringResource(R.string.rules_firstRS)) }
        Row(verticalAlignment = Alignment.Top) { Checkbox(plan.rightToLeft ?: true, { onChange(plan.copy(rightToLeft = it)) }); Text(stringResource(R.string.rules_firstRTL)) }
        // Missing held counts show as 0, and the steppers keep them within 0 to 2000.
        val before = plan.heldBefore ?: 0; val after = plan.heldAfter ?: 0
        StepperRow(stringResource(R.string.technique_heldBefore, before), before, 0..2000) { onChange(plan.copy(heldBefore = it)) }
        StepperRow(stringResource(R.string.technique_heldAfter, after), after, 0..2000) { onChange(plan.copy(heldAfter = it)) }
    }
}

/**
 * Edits copies seeded from the cell, so nothing reaches the caller until Apply. Cancel or
 * dismissing the dialog discards the edits.
 */
@Composable fun YarnAssignmentDialog(cell: Cell, onApply: (String?, String?, String?) -> Unit, onDismiss: () -> Unit) {
    var color by remember { mutableStateOf(cell.yarnColor.orEmpty()) }
    var backColor by remember { mutableStateOf(cell.backYarnColor.orEmpty()) }
    var name by remember { mutableStateOf(cell.yarnName.orEmpty()) }
    // Colours are optional; when set they must be six hex digits.
    val valid = listOf(color, backColor).all { it.isEmpty() || it.matches(Regex("[0-9a-fA-F]{6}")) }
    // On Apply, colours are uppercased with Locale.ROOT, so "ff00aa" becomes "FF00AA", and any
    // empty field is sent as null. Clear only resets the local fields; the name is capped at 80
    // characters.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(stringResource(R.string.technique_yarnAssignment)) }, text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(stringResource(R.string.technique_yarnHint), fontSize = 12.sp); OutlinedTextField(name, { name = it.take(80) }, label = { Text(stringResource(R.string.field_yarnName)) }); OutlinedTextField(color, { color = it }, label = { Text(stringResource(R.string.field_yarnColor)) }, singleLine = true); OutlinedTextField(backColor, { backColor = it }, label = { Text(stringResource(R.string.field_backColor)) }, singleLine = true); TextButton({ color = ""; backColor = ""; name = "" }) { Text(stringResource(R.string.technique_clear)) } } }, confirmButton = { TextButton({ onApply(color.uppercase(Locale.ROOT).ifEmpty { null }, backColor.uppercase(Locale.ROOT).ifEmpty { null }, name.ifEmpty { null }); onDismiss() }, enabled = valid) { Text(stringResource(R.string.btn_apply)) } }, dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.btn_cancel)) } })
}

/**
 * Builds a new TechniqueSymbol with a random UUID id prefixed "custom.". The name fills both
 * language titles and the detail fills both language details. Consumed and produced stay within 0
 * to 48 and span within 1 to 24. Save stays disabled until the name, abbreviation and detail are
 * all non-blank.
 */
@Composable fun CustomTechniqueDialog(onSave: (TechniqueSymbol) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var abbr by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    var consumed by remember { mutableIntStateOf(1) }
    var produced by remember { mutableIntStateOf(1) }
    var span by remember { mutableIntStateOf(1) }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(stringResource(R.string.technique_custom)) }, text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(stringResource(R.string.technique_customHint), fontSize = 12.sp); OutlinedTextField(name, { name = it.take(160) }, label = { Text(stringResource(R.string.technique_name)) }); OutlinedTextField(abbr, { abbr = it.take(24) }, label = { Text(stringResource(R.string.technique_abbreviation)) }); OutlinedTextField(detail, { detail = it.take(2000) }, label = { Text(stringResource(R.string.technique_detail)) }, minLines = 3); StepperRow(stringResource(R.string.technique_consumed, consumed), consumed, 0..48) { consumed = it }; StepperRow(stringResource(R.string.technique_produced, produced), produced, 0..48) { produced = it }; StepperRow(stringResource(R.string.technique_span, span), span, 1..24) { span = it } } }, confirmButton = { TextButton({ onSave(TechniqueSymbol("custom." + UUID.randomUUID().toString(), name, name, abbr, "custom", consumed, produced, span, null, "abbr", "", detail, detail, true)); onDismiss() }, enabled = name.isNotBlank() && abbr.isNotBlank() && detail.isNotBlank()) { Text(stringResource(R.string.btn_save)) } }, dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.btn_cancel)) } })
}

/**
 * Collapsed by default. When expanded, it flattens every cell of every block and lists each
 * distinct symbol once by id, with its strip, title and detail. It then lists plain stitches from
 * cells without a symbol, once each, leaving out UNKNOWN.
 */
@Composable fun TechniqueLegend(project: KnittingProject) {
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { TextButton(onClick = { expanded = !expanded }) { Text(stringResource(R.string.legend)) }; if (expanded) { val cells = project.blocks.flatMap { b -> b.cells.flatten() }; cells.mapNotNull { it.symbol }.distinctBy { it.id }.forEach { symbol -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { TechniqueSpanStrip(symbol, Modifier.fillMaxWidth(), 22.dp); Column { Text(techniqueTitle(symbol), fontSize = 12.sp); Text(techniqueDetail(symbol), fontSize = 12.sp) } } }; cells.filter { it.symbol == null && it.stitch != Stitch.UNKNOWN }.map { it.stitch }.distinct().forEach { stitch -> Text(stitchLabel(stitch), fontSize = 12.sp) } } }
}
