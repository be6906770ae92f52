/*
 * Pairs rows of recognised cells with PNG image bytes.
 */
package com.belrarel.maozhizhi.recognition

import com.belrarel.maozhizhi.domain.Cell

data class RecognitionResult(val cells: List<List<Cell>>, val png: ByteArray)
