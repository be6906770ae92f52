/*
 * Renders a microphone toggle that starts and stops a speech recognizer for counter voice
 * commands, plus a one-time guide dialog and an error dialog. A tap turns voice off, or shows the
 * guide if the "voiceGuideSeen" preference is unset, or checks and requests RECORD_AUDIO. The
 * state flags, the lifecycle state and the speech locale all feed one effect, which starts the
 * recognizer only when every condition allows and stops it otherwise. A recognizer failure clears
 * enabled and sets status, which opens the error dialog. Dismissing that dialog leaves enabled
 * false, so the user must tap again to restart.
 */
package com.belrarel.maozhizhi.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.MicNone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.belrarel.maozhizhi.R
import com.belrarel.maozhizhi.domain.CounterVoiceParser
import com.belrarel.maozhizhi.domain.VoiceCommand
import com.belrarel.maozhizhi.domain.VoiceFailure
import com.belrarel.maozhizhi.services.CounterVoiceRecognizer

@Composable
fun VoiceControl(prefs: SharedPreferences, blocked: Boolean, onCommand: (VoiceCommand) -> Unit) {
    val ctx = LocalContext.current
    val theme = LocalYarnTheme.current
    val lifecycle = LocalLifecycleOwner.current
    // Observed as state so the effect below runs again on pause and resume, and the recognizer
    // only runs while the screen is RESUMED.
    val state by lifecycle.lifecycle.currentStateAsState()
    val configuration = LocalResources.current.configuration
    val phoneLocale = configuration.locales[0].toLanguageTag()
    // Derived from the first configured locale, so a locale change restarts the effect with the
    // new value.
    val speechLocale = CounterVoiceParser.locale(phoneLocale)
    // The recognizer is created once per context, so its callback reads this holder to always call
    // the latest onCommand without being rebuilt.
    val currentOnCommand by rememberUpdatedState(onCommand)
    var enabled by remember { mutableStateOf(false) }
    var listening by remember { mutableStateOf(false) }
    var guide by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<VoiceFailure?>(null) }
    var denied by remember { mutableStateOf(false) }
    // The callbacks write Compose state directly. onFailure turns voice off, and the effect then
    // stops the recognizer.
    val recognizer = remember(ctx) {
        CounterVoiceRecognizer(
            context = ctx,
            onListening = { listening = it },
            onFailure = { enabled = false; status = it },
            onCommand = { currentOnCommand(it) },
        )
    }
    // A grant sets enabled. A refusal sets denied, which both blocks starting and opens the error
    // dialog.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        enabled = it
        if (!it) denied = true
    }
    // If the permission is already granted, voice turns on at once. Otherwise enabled is set only
    // by the permission result callback.
    fun enable() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) enabled = true
        else permission.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Stops the recognizer when this composable leaves the composition or a new context replaces
    // the recognizer.
    DisposableEffect(recognizer) { onDispose { recognizer.stop() } }
    // Every start condition is a key, so any change runs this again. For example, while the guide
    // or an error dialog is open, the recognizer is stopped.
    LaunchedEffect(enabled, blocked, guide, status, denied, state, speechLocale) {
        if (enabled && !blocked && !guide && status == null && !denied && state == Lifecycle.State.RESUMED) recognizer.start(speechLocale)
        else recognizer.stop()
    }
    // The icon, its tint and this description follow listening as reported by the recognizer, not
    // the enabled flag.
    val description = stringResource(if (listening) R.string.voice_listening else R.string.voice_off)
    Icon(
        imageVector = if (listening) Icons.Filled.Mic else Icons.Outlined.MicNone,
        contentDescription = stringResource(R.string.voice_title),
        modifier = Modifier
            .size(44.dp)
            .semantics { stateDescription = description }
            .clickable {
                // Tapping while enabled stops the recognizer right away instead of waiting for the
                // effect to run again.
                if (enabled) {
                    enabled = false
                    recognizer.stop()
                } else if (!prefs.getBoolean("voiceGuideSeen", false)) guide = true else enable()
            }
            .padding(10.dp),
        tint = if (listening) theme.accent else theme.ink.copy(alpha = 0.65f),
    )
    // Confirming saves the preference so later taps skip this dialog, then continues into the
    // permission check.
    if (guide) {
        AlertDialog(
            onDismissRequest = { guide = false },
            title = { Text(stringResource(R.string.voice_title)) },
            text = { Text(stringResource(R.string.voice_guide)) },
            confirmButton = { TextButton(onClick = { prefs.edit().putBoolean("voiceGuideSeen", true).apply(); guide = false; enable() }) { Text(stringResource(R.string.voice_start)) } },
            dismissButton = { TextButton(onClick = { guide = false }) { Text(stringResource(R.string.cancel)) } },
            containerColor = theme.paper,
        )
    }
    // Shown for a recognizer failure or a permission refusal, and both are cleared together on
    // dismiss.
    if (status != null || denied) {
        AlertDialog(
            onDismissRequest = { status = null; denied = false },
            title = { Text(stringResource(R.string.refine_voice_error_title)) },
            text = {
                Text(
                    stringResource(
                        when {
                            // Refusal and microphone failure share a message, and their settings
                            // button opens this app's details page. Other failures open voice
                            // input settings, and the button falls back to general settings if no
                            // activity handles the intent.
                            denied || status == VoiceFailure.MICROPHONE -> R.string.voice_denied
                            status == VoiceFailure.LANGUAGE -> R.string.refine_voice_language
                            status == VoiceFailure.AUDIO -> R.string.refine_voice_audio
                            else -> R.string.refine_voice_local_unavailable
                        },
                    ),
                )
            },
            confirmButton = { TextButton(onClick = { status = null; denied = false }) { Text(stringResource(R.string.ok)) } },
            dismissButton = {
                TextButton(onClick = {
                    val appSettings = denied || status == VoiceFailure.MICROPHONE
                    status = null; denied = false
                    val target = if (appSettings) Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${ctx.packageName}"),
                    ) else Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
                    try { ctx.startActivity(target) } catch (_: ActivityNotFoundException) { ctx.startActivity(Intent(Settings.ACTION_SETTINGS)) }
                }) { Text(stringResource(R.string.open_settings)) }
            },
            containerColor = theme.paper,
        )
    }
}
