/*
 * Kinds of row move or session change logged, each with a wire string.
 */
package com.belrarel.maozhizhi.domain

enum class TimingKind(val wire: String) {
    RESUME("resume"), PAUSE("pause"), ADVANCE("advance"), RETREAT("retreat"), CORRECTION("correction"), UNDO("undo")
}
