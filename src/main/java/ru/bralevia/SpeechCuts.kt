/*
 * Shared size constants; WINDOW spans exactly 625 FRAME lengths (625 × 512 = 320000).
 */
package ru.bralevia

const val FRAME = 512
const val WINDOW = 320000

/**
 * Where phrases end in a stream of Silero VAD probabilities, one per FRAME of samples. A frame of
 * probability 0.5 or more starts speech; after speech, a frame below 0.35 counts as pause and one
 * of 0.5 or more ends the pause; a pause of 10 frames (320 ms) ends the phrase there. Silence before
 * speech is skipped as soon as it is seen.
 */
class SpeechCuts {
    /** Samples of the current buffer already consumed. */
    var offset = 0
        private set
    private var speaking = false
    private var pause = 0

    fun reset() {
        offset = 0
        speaking = false
        pause = 0
    }

    /** 0 to go on, a phrase's length when one ends, or minus the silence before speech. */
    fun add(probability: Float): Int {
        val start = offset
        offset += FRAME
        if (!speaking) {
            if (probability < 0.5f) return 0
            speaking = true
            return -start
        }
        if (probability < 0.35f) pause++ else if (probability >= 0.5f) pause = 0
        return if (pause >= 10) offset else 0
    }

    /** When no whole frame is left: 0 to wait for more, else the cut (never past size). */
    fun finish(size: Int, final: Boolean): Int = when {
        speaking -> if (final || size >= WINDOW) size else 0
        final -> -size
        else -> -offset
    }
}
