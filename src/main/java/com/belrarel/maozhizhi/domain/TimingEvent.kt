/*
 * One journal entry for a row move; seconds stays null unless an advance was timed.
 */
package com.belrarel.maozhizhi.domain

import java.util.UUID

data class TimingEvent(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: String,
    val from: Int,
    val to: Int,
    val kind: TimingKind,
    val quality: TimingQuality,
    val seconds: Double? = null
)
