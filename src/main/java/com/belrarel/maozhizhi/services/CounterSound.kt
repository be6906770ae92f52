/*
 * Plays one of two short clips for counter increments and decrements through a one-stream
 * SoundPool, and stays silent unless the ringer is in normal mode. A clip plays only after its
 * load has reported success.
 */
package com.belrarel.maozhizhi.services

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

import com.belrarel.maozhizhi.R

class CounterSound(context: Context) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val pool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private val loaded = mutableSetOf<Int>()

    /**
     * Initializers run in declaration order, so this listener is set before the two load calls
     * below start.
     */
    init {
        pool.setOnLoadCompleteListener { _, id, status ->
            if (status == 0) loaded += id
        }
    }

    private val up = pool.load(context, R.raw.counter_up, 1)
    private val down = pool.load(context, R.raw.counter_down, 1)

    fun play(positive: Boolean, light: Boolean = false) {
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        val id = if (positive) up else down
        if (id in loaded) {
            // Light plays are quieter (0.25 against 0.65) and sped up to rate 1.2.
            val volume = if (light) .25f else .65f
            pool.play(id, volume, volume, 1, 0, if (light) 1.2f else 1f)
        }
    }

    fun close() = pool.release()
}
