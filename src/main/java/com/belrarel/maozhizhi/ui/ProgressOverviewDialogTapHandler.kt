/*
 * Listens for taps and handles each with an empty callback, so a tap does nothing.
 */
package com.belrarel.maozhizhi.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 作用:为进度总览对话框提供空点击处理器,点击不做任何操作。
 */
internal suspend fun PointerInputScope.progressOverviewDialogTapHandler() {
    detectTapGestures(onTap = {})
}
