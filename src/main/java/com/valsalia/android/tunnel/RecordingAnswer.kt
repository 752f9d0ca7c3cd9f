package com.valsalia.android.tunnel

/**
 * A session's answer about traffic recording, with the number it is sent as.
 */
enum class RecordingAnswer(val wire: Int) {
    /**
     * Wire numbers must stay distinct: ofWire returns the first case that matches.
     */
    Unread(0),
    On(1),
    Refused(2),
    Stopped(3),
    AnotherRecording(4);

    companion object {
        /** The answer for [wire], or null when no case matches it. */
        fun ofWire(wire: Int): RecordingAnswer? = entries.firstOrNull { it.wire == wire }
    }
}
