package com.valsalia.android.ui.recording

import com.valsalia.android.tunnel.RecordingAnswer

/**
 * The recording service's side of the line: start and stop a recording,
 * each answered through `answer`.
 */
interface RecordingLine {
    /**
     * Both calls take the recording's start epoch. The outcome comes back only through answer,
     * never as a return value.
     */
    fun start(
        startedAtEpoch: Double,
        answer: (RecordingAnswer?) -> Unit,
    )

    fun stop(
        startedAtEpoch: Double,
        answer: (RecordingAnswer?) -> Unit,
    )
}
