/*
 * Error thrown when chart package decoding, export or import fails.
 */
package com.belrarel.maozhizhi.domain

class ChartPackageException(message: String) : Exception(message)
