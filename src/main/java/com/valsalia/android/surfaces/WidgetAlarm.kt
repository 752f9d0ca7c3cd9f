package com.valsalia.android.surfaces

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.valsalia.android.tunnel.TunnelState

/**
 * The hand that wakes the face between the tunnel's own moves.
 *
 * While a session is up and a card is on the home screen, it asks the phone
 * for one looking per quarter hour. The alarm is inexact and does not wake
 * the device, so the system may batch it with other wakeups.
 */
object WidgetAlarm {

    const val ACTION = "com.valsalia.android.surfaces.WIDGET_LOOK"

    private const val REQUEST = 24145
    /**
     * 900,000 ms, used both as the first delay and as the repeat interval.
     */
    private const val PERIOD = 15 * 60 * 1000L

    /** Sets the alarm while a session is up and a card is placed, and cancels it otherwise. */
    fun follow(context: Context, state: TunnelState) {
        if (upOnTheFace(state) && placed(context)) set(context) else cancel(context)
    }

    /** Sets the alarm for a session that is up, and does nothing for one that is not. */
    fun setWhileUp(context: Context, state: TunnelState) {
        // Never cancels, so an alarm already set stays in place when the session is not up.
        if (upOnTheFace(state) && placed(context)) set(context)
    }

    /** Whether the face shows a session that is up. */
    internal fun upOnTheFace(state: TunnelState) =
        state is TunnelState.Connected || SessionReader.reading(state).up

    /** Whether any session card is on the home screen. */
    fun placed(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context) ?: return false
        return manager
            .getAppWidgetIds(ComponentName(context, SessionWidgetProvider::class.java))
            ?.isNotEmpty() == true
    }

    private fun set(context: Context) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        // The same request code and intent make a repeat call replace the earlier alarm rather
        // than add a second one.
        manager.setInexactRepeating(
            // Elapsed time counts the time the phone slept, as a session does.
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + PERIOD,
            PERIOD,
            pending(context, PendingIntent.FLAG_UPDATE_CURRENT)!!,
        )
    }

    fun cancel(context: Context) {
        // FLAG_NO_CREATE yields null when no alarm was ever set, so nothing is built just to be
        // cancelled.
        val pending = pending(context, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(pending)
        // Cancelling the PendingIntent too means a later NO_CREATE lookup finds nothing.
        pending.cancel()
    }

    internal fun intent(context: Context) = Intent(context, SessionWidgetProvider::class.java)
        .setAction(ACTION)

    private fun pending(context: Context, flag: Int) = PendingIntent.getBroadcast(
        context,
        REQUEST,
        intent(context),
        flag or PendingIntent.FLAG_IMMUTABLE,
    )
}
