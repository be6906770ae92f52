/*
 * Categories of failure a voice listening attempt can report.
 */
package com.belrarel.maozhizhi.domain

enum class VoiceFailure {
    MICROPHONE,
    SERVICE,
    LANGUAGE,
    AUDIO
}
