/*
 * Commands voice input can issue: stepping rows or groups, or undoing.
 */
package com.belrarel.maozhizhi.domain

enum class VoiceCommand {
    NEXT,
    PREVIOUS,
    NEXT_GROUP,
    PREVIOUS_GROUP,
    UNDO
}
