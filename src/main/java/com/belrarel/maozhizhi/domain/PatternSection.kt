/*
 * Mutable section tied to a block by string ID; each new instance gets a random UUID unless an id
 * is given.
 */
package com.belrarel.maozhizhi.domain

import java.util.UUID
import kotlin.math.max

data class PatternSection(
    val id: String = UUID.randomUUID().toString(),
    var blockID: String,
    var firstRow: Int,
    var lastRow: Int,
    var repeats: Int,
    var restartStitches: Int? = null,
    var startNote: String? = null,
) {
    /**
     * Inclusive row span times repeats, each clamped at zero: rows 3..5 with 2 repeats give 6,
     * while lastRow 1 below firstRow 3 gives 0.
     */
    val rowCount: Int
        get() = max(0, lastRow - firstRow + 1) * max(0, repeats)
}
