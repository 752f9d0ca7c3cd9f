package com.valsalia.android.ui.recording

import android.app.NotificationManager
import android.content.Context
import java.time.Instant

/**
 * The device's side of the recording notice in the shade: claim goes to the shared claim
 * ledger, running/over/gone post, replace or remove the notices, seen clears notice 4.
 */
class AndroidRecordingNotices(
    private val context: Context,
) : RecordingModel.Notices {
    private val claims = RecordingNoticeClaim.of(context)
    private val nm get() = context.getSystemService(NotificationManager::class.java)

    override fun claim(epoch: Double): Boolean = claims.claim(epoch)

    override fun clearClaims() = claims.clear()

    override fun running(endsAt: Instant) {
        val now = Instant.now()
        nm?.let {
            it.cancel(RecordingNotice.OVER_ID)
            val face = RecordingNotice.face(endsAt, now, RecordingNotice.deviceSdk())
            // Id 3 each time, so repeated calls replace the one notice rather than stacking new
            // ones.
            it.notify(RecordingNotice.RUNNING_ID, RecordingNotice.notification(context, face, now))
        }
        // Set even when no NotificationManager is available.
        RecordingNoticeAlarm.set(context, endsAt)
    }

    override fun over() = RecordingNotice.postOver(context)

    override fun gone() {
        nm?.let {
            it.cancel(RecordingNotice.RUNNING_ID)
            it.cancel(RecordingNotice.OVER_ID)
        }
        // Also clears the alarm set by running, so it is not left pending.
        RecordingNoticeAlarm.cancel(context)
    }

    override fun seen() {
        nm?.cancel(RecordingNotice.OVER_ID)
    }
}
