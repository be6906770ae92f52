/*
 * Project extensions that summarise and log timing, treating a missing journal as empty and
 * replacing it with an updated copy on each log.
 */
package com.belrarel.maozhizhi.domain

val KnittingProject.timingSummary: TimingJournal.Summary
    get() = (timing ?: TimingJournal()).summary(completedRows, totalRows)

fun KnittingProject.timingSession(active: Boolean, dateMillis: Long = System.currentTimeMillis(), uptime: Double = 0.0) {
    // Session changes log no row movement.
    logTiming(completedRows, if (active) TimingKind.RESUME else TimingKind.PAUSE, dateMillis, uptime)
}

fun KnittingProject.logTiming(to: Int, kind: TimingKind, dateMillis: Long, uptime: Double) {
    val journal = (timing?.deepCopy() ?: TimingJournal())
    journal.record(completedRows, to, kind, dateMillis, uptime)
    timing = journal
}
