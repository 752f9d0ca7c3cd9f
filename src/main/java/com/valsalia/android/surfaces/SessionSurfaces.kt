package com.valsalia.android.surfaces

import android.content.Context
import android.util.Log
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelStatus

/**
 * The one place the surfaces are told the session has changed. All work runs on a single
 * [SurfaceQueue] worker, in the order it was posted.
 */
object SessionSurfaces {
    /**
     * These labels name the work when it is posted and fill the warning that tell writes when a
     * surface fails.
     */
    private const val RELOAD = "the reload"
    private const val WIDGET = "the home screen widget"
    private const val ALARM = "the widget's alarm"
    private val queue = SurfaceQueue("zr-surfaces")

    /** The log line written on every reload. */
    internal const val RELOAD_LINE = "surfaces: reload"

    /**
     * Reload the surfaces.
     */
    fun reload(context: Context) {
        // The work runs later on the queue, so only the application context is kept, not the
        // caller's possibly shorter-lived one.
        val app = context.applicationContext
        queue.post(RELOAD) { reloadNow(app) }
    }

    /**
     * The tunnel wrote a new state: reload the surfaces and let the widget's alarm follow it.
     */
    fun tunnelWrote(
        context: Context,
        state: TunnelState,
    ) {
        val app = context.applicationContext
        queue.post(RELOAD) {
            reloadNow(app)
            // This runs in the same job, after the reload. The alarm follows the state that was
            // passed in, and its failure cannot undo the redraw.
            tell(ALARM) { WidgetAlarm.follow(app, state) }
        }
    }

    /**
     * The widget's alarm fired. If nothing is up, the alarm is taken away; the widget is
     * redrawn either way. [done] runs once the work is over, whatever happened.
     */
    fun alarmHeard(
        context: Context,
        done: () -> Unit = {},
    ) {
        val app = context.applicationContext
        queue.post(ALARM) {
            try {
                tell(ALARM) {
                    // The tunnel is read when the job runs, not when it was posted.
                    if (!SessionReader.read(app).up) {
                        WidgetAlarm.cancel(app)
                        Log.i(TAG, "widget: the alarm heard with nothing up \u2014 taken away")
                    }
                }
                tell(WIDGET) { SessionWidget.update(app) }
            } finally {
                done()
            }
        }
    }

    /**
     * The last widget was removed: cancel its alarm. [done] runs once the work is over.
     */
    fun lastWidgetRemoved(
        context: Context,
        done: () -> Unit = {},
    ) {
        val app = context.applicationContext
        queue.post(ALARM) {
            try {
                WidgetAlarm.cancel(app)
            } finally {
                done()
            }
        }
    }

    /**
     * The widget asked to be updated: redraw it and set its alarm against the current tunnel
     * state. [done] runs once the work is over, whatever happened.
     */
    fun widgetUpdated(
        context: Context,
        done: () -> Unit = {},
    ) {
        val app = context.applicationContext
        queue.post(WIDGET) {
            try {
                tell(WIDGET) { SessionWidget.update(app) }
                // This reads the tunnel afresh rather than relying on a state read earlier.
                tell(ALARM) { WidgetAlarm.setWhileUp(app, TunnelStatus.read(app)) }
            } finally {
                done()
            }
        }
    }

    private fun reloadNow(app: Context) {
        Log.i(TAG, RELOAD_LINE)
        tell(WIDGET) { SessionWidget.update(app) }
    }

    /** A surface failing must never take the caller down with it. The log names only the
     * exception's *class*. */
    internal inline fun tell(
        surface: String,
        update: () -> Unit,
    ) {
        try {
            update()
        } catch (e: Exception) {
            Log.w(TAG, "surfaces: $surface was not told (${e.javaClass.name})")
        }
    }

    const val TAG = "ValsaLiaSurfaces"
}
