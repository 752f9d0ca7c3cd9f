package com.valsalia.android.ui.recording

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant

/**
 * Schedules the recording notice as a broadcast to [RecordingNoticeReceiver]
 * at the recording's end time.
 */
object RecordingNoticeAlarm {
    private const val REQUEST = 0x5E56

    internal fun intent(context: Context): Intent =
        Intent(context, RecordingNoticeReceiver::class.java)

    /**
     * Set and cancel build the same request code and intent, so both refer to one PendingIntent
     * and a new set replaces the old one.
     */
    private fun pending(context: Context, flag: Int): PendingIntent? =
        PendingIntent.getBroadcast(context, REQUEST, intent(context),
            flag or PendingIntent.FLAG_IMMUTABLE)

    /** Schedule the notice for [endsAt]. */
    fun set(context: Context, endsAt: Instant) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // RTC does not wake the device, so the notice may arrive after endsAt, at the next wake.
        am.set(AlarmManager.RTC, endsAt.toEpochMilli(),
            pending(context, PendingIntent.FLAG_UPDATE_CURRENT)!!)
    }

    /** Cancel a scheduled notice by intent match; does nothing if none exists. */
    fun cancel(context: Context) {
        // FLAG_NO_CREATE returns null when nothing matches, so cancel never creates a
        // PendingIntent.
        val existing = pending(context, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(existing)
        // This also drops the PendingIntent itself, so later FLAG_NO_CREATE lookups return null.
        existing.cancel()
    }
}
