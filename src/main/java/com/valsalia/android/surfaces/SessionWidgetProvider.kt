package com.valsalia.android.surfaces

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

/** The home-screen session widget's receiver: its updates, its alarm and its last removal go to [SessionSurfaces]. */
class SessionWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == WidgetAlarm.ACTION) {
            val pending = goAsync()
            SessionSurfaces.alarmHeard(context) { pending?.finish() }
        } else {
            super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val pending = goAsync()
        SessionSurfaces.widgetUpdated(context) { pending?.finish() }
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
        val pending = goAsync()
        SessionSurfaces.widgetUpdated(context) { pending?.finish() }
    }

    override fun onDisabled(context: Context) {
        val pending = goAsync()
        SessionSurfaces.lastWidgetRemoved(context) { pending?.finish() }
    }
}
