/*
 * Returns the signed row change only for saved, real moves, and lets repeated feedback play at
 * most once per 0.22 units of now.
 */
package com.belrarel.maozhizhi.domain

class FeedbackGate {
    /**
     * Starting at negative infinity makes the first call play.
     */
    private var lastPlayed = Double.NEGATIVE_INFINITY
    fun confirm(from: Int, to: Int, saved: Boolean) = if (saved && from != to) to - from else null
    fun shouldPlay(repeating: Boolean, now: Double) =
        if (repeating && now - lastPlayed < 0.22) false else { lastPlayed = now; true }
}
