/*
 * Same function shape as TunnelRecordingStart, but the Double is the recording's epoch start time,
 * handed unchanged to the link with the callback.
 */
package com.valsalia.android.ui

import com.valsalia.android.tunnel.RecordingAnswer
import com.valsalia.android.tunnel.TunnelLink

/** The stop order over the tunnel link. */
internal class TunnelRecordingStop(
    private val receiver: TunnelLink,
) : (Double, (RecordingAnswer?) -> Unit) -> Unit {
    override fun invoke(
        startedAtEpoch: Double,
        answer: (RecordingAnswer?) -> Unit,
    ) {
        receiver.recordingStop(startedAtEpoch, answer)
    }
}
