/*
 * Shows an in-app update dialog driven by an AppUpdater view model's state and hands a downloaded
 * package to the system installer. While enabled, it asks the updater to check again each time the
 * screen resumes, and it draws the dialog only when the state holds a release. The confirm button
 * works in two stages: with no ready file it starts a download, and with a ready file it installs.
 * If the app may not yet request package installs, it first opens the settings screen for unknown
 * app sources. A refused permission or a failed launch is reported through installFailed, which
 * the dialog shows as its error line.
 */
package com.belrarel.maozhizhi.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.belrarel.maozhizhi.R
import java.io.File

@Composable
fun UpdatePrompt(enabled: Boolean) {
    // When disabled nothing is composed, so no check runs and no dialog appears.
    if (!enabled) return

    val updater: AppUpdater = viewModel()
    val state by updater.state.collectAsState()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Returns from the "install unknown apps" settings screen and retries the install if now allowed.
    val installPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (context.packageManager.canRequestPackageInstalls()) {
            install(context, updater, state)
        } else {
            updater.installFailed()
        }
    }

    // repeatOnLifecycle restarts the block on every entry into RESUMED and cancels it below that
    // state, so coming back to the app, for example from the installer or settings, triggers a
    // fresh check.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            updater.check()
        }
    }

    // Without a release there is nothing to offer, so the dialog is not composed at all.
    val release = state.release ?: return

    AlertDialog(
        onDismissRequest = updater::dismiss,
        title = { Text(stringResource(R.string.update_title, release.versionName)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    stringResource(
                        if (state.ready != null) {
                            R.string.update_install_note
                        } else {
                            R.string.update_note
                        }
                    )
                )
                state.progress?.let { progress ->
                    LinearProgressIndicator(progress = { progress })
                    // Progress is a fraction in the 0 to 1 range the indicator expects; toInt
                    // truncates, so 0.427 shows as 42%.
                    Text("${(progress * 100).toInt()}%")
                }
                if (state.failed) {
                    Text(
                        stringResource(R.string.update_failed),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = state.progress == null,
                onClick = {
                    if (state.ready == null) {
                        // Both buttons are disabled while progress is non-null, so a download in
                        // flight cannot be restarted or dismissed.
                        updater.download()
                    } else if (context.packageManager.canRequestPackageInstalls()) {
                        install(context, updater, state)
                    } else {
                        // Launching throws if no activity can handle the settings intent; any
                        // exception is reported as an install failure.
                        try {
                            installPermission.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        } catch (_: Exception) {
                            updater.installFailed()
                        }
                    }
                }
            ) {
                Text(
                    stringResource(
                        if (state.ready != null) R.string.update_install else R.string.update_download
                    )
                )
            }
        },
        dismissButton = {
            TextButton(enabled = state.progress == null, onClick = updater::dismiss) {
                Text(stringResource(R.string.update_later))
            }
        }
    )
}

private fun install(context: Context, updater: AppUpdater, state: UpdateState) {
    // With no ready file this returns silently and reports no failure.
    val file: File = state.ready ?: return
    try {
        // getUriForFile throws if the file lies outside the paths configured for this authority;
        // that exception is caught below and reported as a failure.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file
        )
        // The read-URI grant lets the installer open the content URI, and NEW_TASK is needed
        // because the context may not be an activity.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    } catch (_: Exception) {
        updater.installFailed()
    }
}
