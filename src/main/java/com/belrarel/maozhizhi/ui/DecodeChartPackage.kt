/*
 * Decodes a chart package from bytes, with a callback that always returns true.
 */
package com.belrarel.maozhizhi.ui

import com.belrarel.maozhizhi.domain.ChartPackage

internal fun decodeChartPackage(bytes: ByteArray): ChartPackage =
    ChartPackage.decode(bytes) { true }
