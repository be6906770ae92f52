package com.belrarel.maozhizhi.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * A named (String) -> Unit that forwards each URL to settingsDialogLink.
 */
private class SettingsLinkHandler(
    private val context: Context,
    private val message: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) = settingsDialogLink(context, message, url)
}
