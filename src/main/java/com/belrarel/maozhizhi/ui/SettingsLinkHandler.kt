package com.belrarel.maozhizhi.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * A named (String) -> Unit that forwards each URL to openLink.
 */
private class SettingsLinkHandler(
    private val context: Context,
    private val message: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) { openLink(context, url) { message.value = it } }
}
