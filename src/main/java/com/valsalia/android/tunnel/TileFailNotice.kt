package com.valsalia.android.tunnel

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.valsalia.android.R
import com.valsalia.android.ui.MainActivity

/**
 * The notice shown when a connect fails. The id is fixed, so posting it
 * again replaces the earlier notice rather than adding a second one.
 */
internal object TileFailNotice {
    const val ID = 2
    const val TEXT = "Couldn't connect — open ValsaLia."

    /** Posts the notice. Returns whether notifications are enabled for the
     *  app, i.e. whether the notice can be shown at all; when they are off
     *  this is logged. */
    fun post(context: Context, channelId: String): Boolean {
        // No notification manager means nothing is posted, reported as not allowed.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // Request code 0 with update-current reuses one pending intent, so each post refreshes its
        // extras rather than adding another.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notice = Notification.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(TEXT)
            .setSmallIcon(R.drawable.ic_stat_tunnel)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Read before posting, but notify is always called, so the notice is there if
        // notifications are turned back on.
        val allowed = manager.areNotificationsEnabled()
        manager.notify(ID, notice)
        if (!allowed) Log.w("ValsaLiaTunnel",
            "tile: the failed connect's notice is not shown — notifications are off for the app")
        return allowed
    }

    fun cancel(context: Context) {
        // A null manager makes this a no-op.
        context.getSystemService(NotificationManager::class.java)?.cancel(ID)
    }
}
