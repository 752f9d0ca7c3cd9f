package com.valsalia.android.ui.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The recording's alarm at its deadline: posts the time-is-up card aside from the screen. */
class RecordingNoticeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        RecordingNotice.postOverAside(context, null)
    }
}
