package com.belrarel.maozhizhi.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Same shape as SettingsLinkHandler, but it forwards to copyText instead.
 */
private class SettingsCopyHandler(
    private val context: Context,
    private val message: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) = copyText(context, url) { message.value = it }
}
