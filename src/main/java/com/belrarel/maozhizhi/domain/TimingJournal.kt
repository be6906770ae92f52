/*
 * Logs row moves per project and turns them into time-per-row estimates. record appends an event
 * graded against the anchor left by the previous advance, so only a one-row advance right after
 * another advance is timed. summary replays the log, dropping samples for rows moved back past,
 * and hands measured samples to Summary.
 */
package com.belrarel.maozhizhi.domain

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

data class TimingJournal(
    var events: MutableList<TimingEvent> = mutableListOf(),
    var anchor: TimingAnchor? = null
) {
    data class Sample(val eventID: String, val row: Int, val seconds: Double)

    data class Summary(
        val samples: List<Sample>,
        val remainingRows: Int,
        val totalRows: Int
    ) {
        val recorded: Double get() = samples.sumOf { it.seconds }
        /**
         * Needs five samples, then takes the median of the last twenty by row.
         */
        val typical: Double? get() = if (samples.size >= 5) median(samples.takeLast(20).map { it.seconds }) else null
        /**
         * No rows left gives 0.0 even when typical is null.
         */
        val remaining: Double? get() = if (remainingRows == 0) 0.0 else typical?.times(remainingRows)
        val estimatedTotal: Double? get() = typical?.times(totalRows)
    }

    fun record(from: Int, to: Int, kind: TimingKind, dateMillis: Long, uptime: Double) {
        var quality = TimingQuality.ADJUSTMENT
        var seconds: Double? = null
        // Only a one-row advance is graded; other moves stay adjustments.
        if (kind == TimingKind.ADVANCE && to == from + 1) {
            quality = TimingQuality.BASELINE
            // With no anchor, such as after a pause, the advance is a baseline without seconds.
            anchor?.let { previous ->
                // Wall-clock seconds since 2001-01-01 UTC, relative to the anchor
                val wall = dateMillis / 1000.0 - KnittingProject.REFERENCE_EPOCH_SECONDS - previous.date
                val elapsed = uptime - previous.uptime
                seconds = elapsed
                val recent = summary(from, maxOf(from, 1)).samples.takeLast(20).map { it.seconds }
                // Cutoff is four times the recent median, kept within 300 to 1800 seconds; median
                // 60 gives 300.
                val max = if (recent.size >= 5) min(1800.0, maxOf(300.0, median(recent)*4)) else 1800.0
                quality = when {
                    // Uptime gap 60 against wall gap 61 passes here, then counts as measured.
                    elapsed < 0 || abs(wall-elapsed) > 5 -> TimingQuality.CLOCK_CHANGED
                    elapsed < 5 -> TimingQuality.TOO_FAST
                    elapsed > max -> TimingQuality.LONG_PAUSE
                    else -> TimingQuality.MEASURED
                }
            }
        }
        events.add(TimingEvent(
            timestamp = iso(dateMillis),
            from = from,
            to = to,
            kind = kind,
            quality = quality,
            seconds = seconds
        ))
        // Any other kind clears the anchor, breaking the timing chain.
        anchor = if (kind == TimingKind.ADVANCE) TimingAnchor(referenceSeconds(dateMillis), uptime) else null
    }

    fun summary(completed: Int, total: Int): Summary {
        val rows = linkedMapOf<Int, Sample>()
        for (event in events) {
            // Moving back discards samples above the row returned to.
            if (event.to < event.from) rows.keys.retainAll { it <= event.to }
            if (event.kind == TimingKind.ADVANCE && event.quality == TimingQuality.MEASURED && event.seconds != null)
                rows[event.to] = Sample(event.id, event.to, event.seconds)
        }
        return Summary(rows.values.filter { it.row <= completed }.sortedBy { it.row }, max(0, total-completed), total)
    }

    fun deepCopy() = copy(events = events.toMutableList(), anchor = anchor)

    companion object {
        private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        fun iso(dateMillis: Long): String = formatter.format(Instant.ofEpochMilli(dateMillis))
        fun referenceSeconds(dateMillis: Long): Double = KnittingProject.referenceSeconds(dateMillis)
        fun median(values: List<Double>): Double {
            // Empty input gives 0.0; values 1,2,3,4 average the middle pair to 2.5.
            if (values.isEmpty()) return 0.0
            val sorted = values.sorted(); val middle = sorted.size/2
            return if (sorted.size % 2 == 0) (sorted[middle-1]+sorted[middle])/2 else sorted[middle]
        }
    }
}
