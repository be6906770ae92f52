package com.belrarel.maozhizhi.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.data.ProjectStore
import java.io.File

@Composable
fun SettingsDialog(
    store: ProjectStore,
    onDismiss: () -> Unit,
    onTheme: () -> Unit,
    onTechniques: () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalResources.current.configuration
    val activity = LocalActivity.current
    val theme = LocalYarnTheme.current
    val preferences = store.preferences
    var page by rememberSaveable { mutableStateOf("root") }
    val pageScroll = rememberScrollState()
    LaunchedEffect(page) { pageScroll.scrollTo(0) }
    var helpOpen by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var transferId by remember { mutableStateOf<String?>(null) }
    val projects by store.projects.collectAsState()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BackHandler { if (page == "root") onDismiss() else page = "root" }
        Column(Modifier.fillMaxSize().background(theme.paper).safeDrawingPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (page != "root") IconButton({ page = "root" }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                Text(stringResource(when (page) {
                    "permissions" -> R.string.settings_permissions
                    "language" -> R.string.settings_language
                    "about" -> R.string.settings_about
                    "promotion" -> R.string.settings_apps
                    "export" -> R.string.settings_export
                    else -> R.string.settings_title
                }), Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleMedium)
                TextButton(onDismiss) { Text(stringResource(R.string.done)) }
            }
            Column(
                Modifier.weight(1f).verticalScroll(pageScroll).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (page) {
                    "permissions" -> {
                        listOf(R.string.settings_camera to Manifest.permission.CAMERA, R.string.settings_microphone to Manifest.permission.RECORD_AUDIO).forEach { (title, permission) ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.Top) {
                                Text(stringResource(title), Modifier.weight(1f))
                                Text(stringResource(if (ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) R.string.settings_allowed else R.string.settings_denied))
                            }
                        }
                        Text(stringResource(R.string.refine_voice_local_privacy), style = MaterialTheme.typography.bodySmall)
                        Text(stringResource(R.string.settings_photosPrivacy), style = MaterialTheme.typography.bodySmall)
                        SettingsRow(stringResource(R.string.settings_system)) {
                            openIntent(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))) { message = it }
                        }
                    }
                    "language" -> AppLanguages.codes.forEachIndexed { index, code ->
                        val current = preferences.getString("app.language", null) ?: configuration.locales[0].toLanguageTag()
                        SettingsRow("${AppLanguages.names[index]}${if (current == code) " ✓" else ""}", false) {
                            AppLanguages.select(activity ?: context, code, store.preferenceName)
                        }
                    }
                    "export" -> {
                        projects.forEach { project -> SettingsRow(project.name) { transferId = project.id } }
                        Text(stringResource(R.string.settings_exportDetail), style = MaterialTheme.typography.bodySmall)
                    }
                    "promotion" -> PromotionContents(
                        { openLink(context, it) { message = it } },
                        { copyText(context, it) { message = it } },
                    )
                    "about" -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Image(painterResource(R.drawable.ic_launcher), null, Modifier.size(80.dp))
                            Column {
                                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
                                Text(context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "")
                            }
                        }
                        SettingsRow(stringResource(R.string.settings_terms)) { openLink(context, "https://api.example/app/android/terms") { message = it } }
                        SettingsRow(stringResource(R.string.settings_privacy)) { openLink(context, "https://api.example/app/android/privacy") { message = it } }
                        Text(context.packageName, style = MaterialTheme.typography.bodySmall)
                    }
                    else -> {
                        SettingsGroup(stringResource(R.string.settings_preferences)) {
                            SettingsRow(stringResource(R.string.settings_language)) { page = "language" }
                            SettingsRow(stringResource(R.string.theme_title), onClick = onTheme)
                            SettingsToggle(R.string.counter_sounds, "counterSounds", preferences)
                            SettingsToggle(R.string.haptics, "haptics", preferences)
                            SettingsToggle(R.string.screen_awake, "keepAwake", preferences)
                        }
                        SettingsGroup(stringResource(R.string.settings_data)) {
                            Text(stringResource(R.string.settings_local), style = MaterialTheme.typography.bodySmall)
                            SettingsRow(stringResource(R.string.settings_permissions)) { page = "permissions" }
                            SettingsRow(stringResource(R.string.settings_export)) { page = "export" }
                        }
                        SettingsGroup(stringResource(R.string.settings_support)) {
                            SettingsRow(stringResource(R.string.settings_help)) { helpOpen = true }
                            SettingsRow(stringResource(R.string.technique_library), onClick = onTechniques)
                            SettingsRow(stringResource(R.string.settings_feedback)) {
                                val feedbackIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"))
                                    .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Android").putExtra(Intent.EXTRA_TEXT, feedbackText(context, configuration))
                                openIntent(context, feedbackIntent) { message = it }
                            }
                            Text(stringResource(R.string.settings_logsDetail), style = MaterialTheme.typography.bodySmall)
                            SettingsRow(stringResource(R.string.settings_copyFeedback)) { copyText(context, feedbackText(context, configuration)) { message = it } }
                            SettingsRow(stringResource(R.string.settings_exportLogs)) { shareLog(context, store, configuration) { message = it } }
                            SettingsRow(stringResource(R.string.settings_copyDiagnostics)) { copyText(context, diagnostics(context, configuration)) { message = it } }
                        }
                        SettingsGroup(stringResource(R.string.settings_about)) {
                            SettingsRow(stringResource(R.string.settings_about)) { page = "about" }
                            PromotionEntry { page = "promotion" }
                        }
                    }
                }
            }
        }
    }
    if (helpOpen) HelpDialog { helpOpen = false }
    transferId?.let { id -> projects.firstOrNull { it.id == id }?.let { project -> TransferDialog(project, store) { transferId = null } } }
    message?.let { text -> AlertDialog({ message = null }, confirmButton = { TextButton({ message = null }) { Text(stringResource(R.string.done)) } }, text = { Text(text) }) }
}

@Composable private fun SettingsRow(title: String, arrow: Boolean = true, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        if (arrow) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = LocalYarnTheme.current.accent)
    }
}

@Composable private fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(
        title,
        Modifier.padding(top = 10.dp),
        color = LocalYarnTheme.current.accent,
        style = MaterialTheme.typography.labelLarge,
    )
    Surface(shape = RoundedCornerShape(14.dp), color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), content = content)
    }
}

@Composable
private fun SettingsToggle(label: Int, key: String, preferences: android.content.SharedPreferences) {
    var checked by remember { mutableStateOf(preferences.getBoolean(key, true)) }
    Row(Modifier.fillMaxWidth().clickable { checked = !checked; preferences.edit().putBoolean(key, checked).apply() }, verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), Modifier.weight(1f)); Switch(checked, { checked = it; preferences.edit().putBoolean(key, it).apply() })
    }
}

@Composable
fun HelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.done)) } },
        title = { Text(stringResource(R.string.help_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.settings_overview))
                HorizontalDivider()
                listOf(
                    Icons.Default.Add to R.string.settings_quickCapture,
                    Icons.Default.PriorityHigh to R.string.settings_projectTools,
                    Icons.AutoMirrored.Filled.MenuBook to R.string.technique_library,
                ).forEach { (icon, text) ->
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(icon, null, Modifier.size(24.dp))
                        Text(stringResource(text), Modifier.padding(start = 12.dp))
                    }
                }
                HorizontalDivider()
                Text(stringResource(R.string.settings_privacyDetail))
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Text(stringResource(R.string.settings_notificationPermission))
                }
            }
        },
    )
}

private fun openIntent(context: Context, intent: Intent, message: (String) -> Unit) = runCatching { context.startActivity(intent) }.onFailure { message(context.getString(R.string.settings_openFailed)) }
internal fun openLink(context: Context, url: String, message: (String) -> Unit) = openIntent(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), message)
internal fun copyText(context: Context, text: String, message: (String) -> Unit) { (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(context.getString(R.string.settings_title), text)); message(context.getString(R.string.settings_copied)) }
private fun diagnostics(context: Context, configuration: Configuration): String {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    return "${context.getString(R.string.app_name)} ${info.versionName} ($version)\n${context.packageName}\nAndroid ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n${Build.MANUFACTURER} ${Build.MODEL}\n${configuration.locales[0].toLanguageTag()}"
}
private fun feedbackText(context: Context, configuration: Configuration) =
    diagnostics(context, configuration) + "\n\n" +
        context.getString(R.string.settings_problem) + ":\n\n" + context.getString(R.string.settings_steps) + ":\n"

private fun shareLog(context: Context, store: ProjectStore, configuration: Configuration, message: (String) -> Unit) = runCatching {
    val file = File(File(context.cacheDir, "share").apply { mkdirs() }, "MaoZhiZhi-diagnostics.log")
    // Only the known store error codes are written to the log.
    val storeMessage = store.error.value?.takeIf { it == "load" || it == "save" }.orEmpty()
    file.writeText(diagnostics(context, configuration) + "\n" + storeMessage)
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    openIntent(context, Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        context.getString(R.string.settings_exportLogs),
    )) { message(it) }
}.onFailure { message(context.getString(R.string.settings_openFailed)) }
