package com.belrarel.maozhizhi.domain

import java.util.Base64

/**
 * Uses the basic base64 alphabet; malformed input becomes ChartPackageException.
 */
@Throws(ChartPackageException::class)
fun String.toBytes(): ByteArray = try {
    Base64.getDecoder().decode(this)
} catch (_: IllegalArgumentException) {
    throw ChartPackageException("invalid base64")
}
