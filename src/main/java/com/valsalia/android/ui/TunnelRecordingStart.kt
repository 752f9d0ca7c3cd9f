/*
 * Lets callers start a recording through a plain function type: the Double seconds value and the
 * nullable-answer callback go straight to the link.
 */
package com.valsalia.android.ui

import com.valsalia.android.tunnel.RecordingAnswer
import com.valsalia.android.tunnel.TunnelLink

/** The start order over the tunnel link. */
internal class TunnelRecordingStart(
    private val receiver: TunnelLink,
) : (Double, (RecordingAnswer?) -> Unit) -> Unit {
    override fun invoke(
        seconds: Double,
        answer: (RecordingAnswer?) -> Unit,
    ) {
        receiver.recordingStart(seconds, answer)
    }
}
