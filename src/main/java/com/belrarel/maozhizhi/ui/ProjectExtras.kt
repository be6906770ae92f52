/*
 * Keeps per-project notes (needle and yarn lists, a memo and a cover image file name) as a JSON
 * file under the store root, shows the cover, and offers an edit dialog and a completion dialog.
 * ProjectCover and ProjectNotesDialog both read through readNotes. The dialog holds edits in local
 * state and writes them only when saveNotes succeeds, which renames a temporary file into place.
 * Picked images are downscaled and written as JPEG files beside the notes; the dialog deletes
 * unsaved ones when it leaves composition, and the replaced one after a successful save.
 * CompletionDialog stands apart, drawing a timed confetti fall behind an alert.
 */
package com.belrarel.maozhizhi.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image as ImageIcon
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import com.belrarel.maozhizhi.domain.KnittingProject
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each project's notes live in their own JSON file named after the id, directly under the store
 * root, next to the cover JPEGs.
 */
private fun notesFile(store: ProjectStore, id: String) = File(store.root, "notes-$id.json")

// Missing or unreadable notes fall back to an empty object.
private fun readNotes(store: ProjectStore, id: String): JSONObject =
    runCatching { JSONObject(notesFile(store, id).readText()) }.getOrElse { JSONObject() }

@Composable
fun ProjectCover(store: ProjectStore, project: KnittingProject, modifier: Modifier) {
    // readNotes runs on every recomposition, so a cover saved elsewhere shows up on the next
    // recomposition; a missing cover key gives an empty string.
    val name = readNotes(store, project.id).optString("cover")
    // Decoding is cached per file name, and an empty name, a missing file or an undecodable file
    // all give null instead of throwing.
    val cover = remember(name) { name.takeIf(String::isNotEmpty)?.let { runCatching { BitmapFactory.decodeFile(File(store.root, it).path)?.asImageBitmap() }.getOrNull() } }
    // Without a usable cover, the progress minimap is drawn in the same space.
    if (cover != null) Image(cover, project.name, modifier, contentScale = ContentScale.Crop) else ProgressMiniMap(project, modifier)
}

@Composable
fun ProjectNotesDialog(store: ProjectStore, id: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The file is read once per id; the fields below start from it and hold unsaved edits until
    // Save.
    val note = remember(id) { readNotes(store, id) }
    var needles by remember { mutableStateOf(note.array("needles")) }
    var yarns by remember { mutableStateOf(note.array("yarns")) }
    var memo by remember { mutableStateOf(note.optString("memo")) }
    var cover by remember { mutableStateOf(note.optString("cover")) }
    var failed by remember { mutableStateOf(false) }
    // Names of the cover JPEGs written during this dialog session, in pick order.
    val createdCovers = remember { linkedSetOf<String>() }
    // Cover name currently stored in the notes file; it changes only after a successful save and
    // decides which files may be deleted.
    var savedCover by remember { mutableStateOf(note.optString("cover")) }
    DisposableEffect(id) {
        // On leaving, every cover picked in this session except the saved one is deleted, so
        // cancelling or picking again leaves no stray JPEGs. A cover saved before the dialog
        // opened is not in the set and is kept.
        onDispose { createdCovers.filterNot(savedCover::equals).forEach { File(store.root, it).delete() } }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { picked ->
        if (picked != null) runCatching {
            // Any failure in this block, such as a null stream, an unreadable image or a write
            // error, is caught and only sets the failure message.
            val bytes = context.contentResolver.openInputStream(picked)!!.use { it.readBytes() }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode reads the dimensions without allocating pixels, and the check
            // rejects data the decoder cannot recognise.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds); check(bounds.outWidth > 0 && bounds.outHeight > 0)
            // Keeps the long side near 1600 pixels: 4000x3000 gives 4000/1600 = 2, while anything
            // up to 3199 pixels gives 1 and is decoded at full size. The decoder rounds the factor
            // down to a power of two.
            val sample = (maxOf(bounds.outWidth, bounds.outHeight) / 1600).coerceAtLeast(1)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: error("image")
            // The timestamp keeps each pick distinct, and the cover-id- prefix is what the save
            // handler checks before deleting an old cover.
            val relative = "cover-$id-${System.currentTimeMillis()}.jpg"
            FileOutputStream(File(store.root, relative)).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            // Adding the name to createdCovers lets the dispose cleanup delete the file if it is
            // never saved.
            bitmap.recycle(); createdCovers += relative; cover = relative
        }.onFailure { failed = true }
    }
    // The platform default width is turned off so the dialog can fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = LocalYarnTheme.current.paper) { Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onDismiss, Modifier.testTag("notes.cancel")) { Text(stringResource(R.string.cancel)) }
                Text(stringResource(R.string.notes_title), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // The dialog closes only when saveNotes returns true; on failure it stays open and
                // shows the error text.
                TextButton({ if (saveNotes(store, id, needles, yarns, memo, cover, { failed = it }, { saved ->
                    val previous = savedCover.takeIf { it != saved && it.startsWith("cover-$id-") }
                    savedCover = saved; previous?.let { File(store.root, it).delete() }
                })) onDismiss() }, Modifier.testTag("notes.save")) { Text(stringResource(R.string.save)) }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The full file is decoded again whenever the cover name changes; a failed
                    // decode shows the placeholder icon.
                    val preview = remember(cover) { if (cover.isNotEmpty()) BitmapFactory.decodeFile(File(store.root, cover).absolutePath) else null }
                    Box(Modifier.size(96.dp, 128.dp).background(LocalYarnTheme.current.companion.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) { if (preview != null) Image(preview.asImageBitmap(), stringResource(R.string.notes_cover), Modifier.fillMaxSize().testTag("notes.coverPreview"), contentScale = ContentScale.Fit) else Icon(Icons.Outlined.ImageIcon, null, Modifier.size(30.dp), tint = LocalYarnTheme.current.accent) }
                    // Remove only clears the name; the file itself is dealt with by the save
                    // handler or the dispose cleanup.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(stringResource(R.string.notes_cover), fontWeight = FontWeight.SemiBold); Button({ picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Modifier.testTag("notes.chooseCover")) { Text(stringResource(if (cover.isEmpty()) R.string.notes_add_cover else R.string.notes_replace_cover)) }; if (cover.isNotEmpty()) TextButton({ cover = "" }, Modifier.testTag("notes.removeCover")) { Text(stringResource(R.string.notes_remove_cover)) } }
                }
                Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Outlined.Straighten, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.notes_needles), fontWeight = FontWeight.SemiBold) }
                // An edit copies the list and replaces one entry, so the state gets a new list and
                // recomposes. Delete drops the row by index, which shifts later rows and their
                // test tags down.
                needles.forEachIndexed { index, value -> Row(verticalAlignment = Alignment.CenterVertically) { OutlinedTextField(value, { needles = needles.toMutableList().also { list -> list[index] = it } }, Modifier.weight(1f).testTag("notes.needle.$index"), placeholder = { Text(stringResource(R.string.notes_needles)) }, singleLine = true); IconButton({ needles = needles.filterIndexed { i, _ -> i != index } }) { Icon(Icons.Outlined.Delete, null) } } }
                // New rows start empty, and empty entries are saved as they are.
                FilledTonalButton({ needles = needles + "" }, Modifier.fillMaxWidth().testTag("notes.addNeedle")) { Icon(Icons.Outlined.Add, null); Text(stringResource(R.string.add)) }
                Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Outlined.AllInclusive, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.notes_yarns), fontWeight = FontWeight.SemiBold) }
                // Same editing scheme as the needle rows.
                yarns.forEachIndexed { index, value -> Row(verticalAlignment = Alignment.CenterVertically) { OutlinedTextField(value, { yarns = yarns.toMutableList().also { list -> list[index] = it } }, Modifier.weight(1f).testTag("notes.yarn.$index"), placeholder = { Text(stringResource(R.string.notes_yarns)) }, singleLine = true); IconButton({ yarns = yarns.filterIndexed { i, _ -> i != index } }) { Icon(Icons.Outlined.Delete, null) } } }
                FilledTonalButton({ yarns = yarns + "" }, Modifier.fillMaxWidth().testTag("notes.addYarn")) { Icon(Icons.Outlined.Add, null); Text(stringResource(R.string.add)) }
                OutlinedTextField(memo, { memo = it }, Modifier.fillMaxWidth().heightIn(min = 130.dp).testTag("notes.memo"), label = { Text(stringResource(R.string.notes_memo)) }, minLines = 4)
                Text(stringResource(R.string.notes_local_only), fontSize = 12.sp)
                // Picker and save failures share this message, and a successful save clears it.
                if (failed) Text(stringResource(R.string.save_failed))
            }
        } }
    }
}
/**
 * A missing or non-array key gives an empty list; each element is read with optString, so
 * non-string entries become text.
 */
private fun JSONObject.array(name: String): List<String> { val value = optJSONArray(name) ?: return emptyList(); return List(value.length()) { value.optString(it) } }
// Writes to a temporary file first, then renames it over the notes file.
private fun saveNotes(store: ProjectStore, id: String, needles: List<String>, yarns: List<String>, memo: String, cover: String, setFailed: (Boolean) -> Unit, setCover: (String) -> Unit): Boolean {
    // All four keys are always written, so a later readNotes sees every field. If renameTo returns
    // false, the check throws and the save counts as failed.
    val ok = runCatching { val temporary = File(store.root, "notes-$id.tmp"); temporary.writeText(JSONObject().put("needles", JSONArray(needles)).put("yarns", JSONArray(yarns)).put("memo", memo).put("cover", cover).toString()); check(temporary.renameTo(notesFile(store, id))) }.isSuccess
    // Success clears any earlier failure flag and passes the saved cover name back to the caller.
    setFailed(!ok); if (ok) setCover(cover); return ok
}

@Composable fun CompletionDialog(project: KnittingProject, onDismiss: () -> Unit) {
    // fall runs from 0 to 1 and drives every confetti piece; with reduced motion it stays at 0 and
    // no confetti is drawn.
    val theme = LocalYarnTheme.current; val fall = remember { Animatable(0f) }; val reduced = rememberReduceMotion()
    // Runs once per dialog entry over 2.2 seconds, after which the pieces stay where they stopped.
    LaunchedEffect(Unit) { if (!reduced) fall.animateTo(1f, tween(2200)) }
    Dialog(onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Columns come from i*73 mod 100, so each of the 90 pieces gets a distinct x (i=1 at 73%,
        // i=2 at 46%). Start heights are staggered by (i mod 11)/20, and each piece falls 1.4
        // heights, wrapped modulo 1.3 and shifted up 0.15, so a piece leaving the bottom reappears
        // above the top. For example, i=0 starts at -0.15h and ends at -0.05h.
        if (!reduced) Canvas(Modifier.fillMaxSize()) { repeat(90) { i -> val x = (i * 73 % 100) / 100f * size.width; val y = ((fall.value * 1.4f + (i % 11) / 20f) % 1.3f - .15f) * size.height; drawRect(if (i % 2 == 0) theme.pink else theme.accent, Offset(x, y), Size(6.dp.toPx(), 10.dp.toPx())) } }
        // Without timing data, the reported duration is zero.
        AlertDialog(onDismiss, confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.done)) } }, title = { Text(stringResource(R.string.completion_title)) }, text = { Text(stringResource(R.string.completion_message, project.name, formatDuration(project.timing?.summary(project.completedRows, project.totalRows)?.recorded ?: 0.0))) })
    } }
}
