/*
 * Lets import tests offer a huge document without storing it. The shadow content resolver calls
 * the registered supplier for a fresh stream on each open, and all those streams share one
 * handedOut counter, so it totals the bytes read across every open.
 */
package com.belrarel.maozhizhi.ui

import android.net.Uri
import java.io.InputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A 400,000,000-byte file of spaces behind a content uri, made as it is read; handedOut counts what the app read. */
internal class OversizedFile(name: String) {
    /**
     * Shared by every stream opened from the uri and never reset, so the 400,000,000-byte limit
     * covers all opens together.
     */
    var handedOut = 0L
    val uri: Uri = Uri.parse("content://com.example.files/document/$name").also { uri ->
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) {
            object : InputStream() {
                override fun read(): Int = if (handedOut < 400_000_000) ' '.code.also { handedOut++ } else -1
                /**
                 * Hands out the smaller of len and the bytes left, fills that span with spaces and
                 * adds it to handedOut; it returns −1 once nothing is left.
                 */
                override fun read(b: ByteArray, off: Int, len: Int): Int = minOf(len.toLong(), 400_000_000 - handedOut).toInt()
                    .let { if (it <= 0) -1 else it.also { b.fill(' '.code.toByte(), off, off + it); handedOut += it } }
            }
        }
    }
}
