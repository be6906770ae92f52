package com.belrarel.maozhizhi.ui

import android.graphics.Bitmap
import com.belrarel.maozhizhi.domain.Mzc1Codec
import com.belrarel.maozhizhi.recognition.QrCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encode the payload's texts to high-resolution bitmaps off the main thread. */
internal suspend fun encodeQrBitmaps(payload: Mzc1Codec.Payload): List<Bitmap> = withContext(Dispatchers.IO) {
    // Gives one bitmap per text, in the same order as payload.texts.
    payload.texts.map { QrCode.encodeHighRes(it) }
}
