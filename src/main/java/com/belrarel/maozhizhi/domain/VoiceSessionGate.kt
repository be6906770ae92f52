package com.belrarel.maozhizhi.domain

/** Identifies a listening attempt and allows only the first result for that exact attempt. */
class VoiceSessionGate {
    private var generation: Long = 0
    private var accepted = false

    /** Begins a fresh attempt; late results from older attempts are rejected. */
    fun begin(): Long {
        generation += 1
        accepted = false
        return generation
    }

    /**
     * Turns false after accept, so a second result from the same attempt is rejected.
     */
    fun current(id: Long): Boolean = id == generation && !accepted

    /** Accepts only the first result from the current attempt. */
    fun accept(id: Long): Boolean {
        if (!current(id)) return false
        accepted = true
        return true
    }

    /** Prevents any later result from the previous attempt from being accepted. */
    fun invalidate() {
        generation += 1
        accepted = false
    }
}
