package com.belrarel.maozhizhi.data

import android.graphics.BitmapFactory

/** Checks package images before they are stored. */
object ImageProbe {
    /**
     * A bounds-only decode reads the header without allocating pixels; a zero size means the
     * bytes are not a decodable image.
     */
    fun isReadable(bytes: ByteArray): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        return bounds.outWidth > 0 && bounds.outHeight > 0
    }
}
