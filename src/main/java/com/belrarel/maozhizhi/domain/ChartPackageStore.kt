package com.belrarel.maozhizhi.domain

import java.io.IOException

/** Saves projects and stores their chart images. */
interface ChartPackageStore {
    fun save(project: KnittingProject): Boolean
    @Throws(IOException::class) fun writeImage(bytes: ByteArray): String
    /**
     * Callers must handle a null result for an image that cannot be read.
     */
    fun readImage(file: String): ByteArray?
    fun deleteImage(file: String)
}
