/*
 * Maps an elapsed time in seconds to a step in rows and an interval in milliseconds, with
 * exclusive thresholds at 1.5, 3 and 5, so exactly 3.0 seconds gives 5 rows every 90 ms.
 */
package com.belrarel.maozhizhi.domain

data class CounterRepeatPace(val rows: Int, val intervalMillis: Long) {
    companion object {
        fun at(seconds: Double) = when {
            seconds < 1.5 -> CounterRepeatPace(1, 160)
            seconds < 3 -> CounterRepeatPace(2, 110)
            seconds < 5 -> CounterRepeatPace(5, 90)
            else -> CounterRepeatPace(10, 75)
        }
    }
}
