/*
 * Grades given to logged events, each with a wire string for storage.
 */
package com.belrarel.maozhizhi.domain

enum class TimingQuality(val wire: String) {
    MEASURED("measured"), BASELINE("baseline"), TOO_FAST("tooFast"), LONG_PAUSE("longPause"),
    CLOCK_CHANGED("clockChanged"), ADJUSTMENT("adjustment")
}
