package com.valsalia.android.surfaces

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.RemoteViews
import com.valsalia.android.R
import com.valsalia.android.ui.home.HomeSessionNaming
import com.valsalia.core.logic.SessionFacts
import java.util.Date

/** The home-screen session widget: [SessionReader]'s facts drawn into each placed widget. */
object SessionWidget {
    fun update(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val ids = manager.getAppWidgetIds(ComponentName(context, SessionWidgetProvider::class.java))
        if (ids.isEmpty()) return
        val reading = SessionReader.read(context)
        for (id in ids) manager.updateAppWidget(id, views(context, reading, manager.getAppWidgetOptions(id)))
    }

    internal fun views(context: Context, reading: SessionFacts.Reading, options: Bundle?): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.session_widget)
        val waiting = reading.up && (reading.waitingForNetwork || reading.ladder != null)
        val on = reading.up && !waiting
        v.show(R.id.session_widget_status_on, on)
        v.show(R.id.session_widget_status_waiting, waiting)
        v.show(R.id.session_widget_status_off, !reading.up)
        v.setTextViewText(R.id.session_widget_word_on, "Protected")
        v.setTextViewText(R.id.session_widget_word_waiting, if (reading.waitingForNetwork) "Waiting for network" else "Reconnecting")
        v.setTextViewText(R.id.session_widget_word_off, "Not protected")
        v.setTextViewText(R.id.session_widget_headline, when {
            !reading.up -> "VPN is off"
            reading.isHome -> HomeSessionNaming.title(reading.nodeName)
            else -> reading.nodeName
        })
        v.show(R.id.session_widget_session, reading.up)
        v.show(R.id.session_widget_divider, reading.up)
        if (reading.up) {
            val size = (WidgetFlag.SIZE_DP * context.resources.displayMetrics.density).toInt()
            val place = WidgetFlag.split(reading, reading.place)
            v.setTextViewText(R.id.session_widget_place, place.rest)
            v.show(R.id.session_widget_flag, place.flag != null)
            place.flag?.let { v.setImageViewBitmap(R.id.session_widget_flag, WidgetFlag.bitmap(it, size)) }
            v.setTextViewText(R.id.session_widget_clock, reading.startedAt?.let { "since " + DateFormat.getTimeFormat(context).format(Date.from(it)) } ?: "")
            v.show(R.id.session_widget_ai_icon, reading.aiMode)
            v.show(R.id.session_widget_ai_word, reading.aiMode)
            v.setTextViewText(R.id.session_widget_ai_word, "AI Mode")
        }
        val height = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 0
        val split = SplitMap.split(reading.russianRouting, reading.isHome, reading.countryCode)
            ?.takeIf { on && SplitMap.fits(height.toFloat(), context.resources.configuration.fontScale, 1) }
        v.show(R.id.session_widget_map, split != null)
        if (split != null) {
            val size = (WidgetFlag.SIZE_DP * context.resources.displayMetrics.density).toInt()
            v.setTextViewText(R.id.session_widget_map_via, split.viaVPN)
            v.setTextViewText(R.id.session_widget_map_around, split.around)
            v.setContentDescription(R.id.session_widget_map, split.spoken)
            v.show(R.id.session_widget_map_around_flag, split.aroundFlag != null)
            v.show(R.id.session_widget_map_around_globe, split.aroundFlag == null)
            split.aroundFlag?.let { v.setImageViewBitmap(R.id.session_widget_map_around_flag, WidgetFlag.bitmap(it, size)) }
            val end = split.end
            v.show(R.id.session_widget_map_end_flag, end is SplitMap.End.Flag)
            v.show(R.id.session_widget_map_end_home, end is SplitMap.End.Home)
            v.show(R.id.session_widget_map_end_vpn, end is SplitMap.End.Vpn)
            if (end is SplitMap.End.Flag) v.setImageViewBitmap(R.id.session_widget_map_end_flag, WidgetFlag.bitmap(end.flag, size))
        }
        v.show(R.id.session_widget_footer_on, reading.up)
        v.show(R.id.session_widget_footer_off, !reading.up)
        v.setTextViewText(R.id.session_widget_footer_text_on, "Tap to open ValsaLia")
        v.setTextViewText(R.id.session_widget_footer_text_off, "Tap to open ValsaLia and connect")
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { open ->
            val tap = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE)
            listOf(R.id.session_widget_headline, R.id.session_widget_footer_on, R.id.session_widget_footer_off)
                .forEach { v.setOnClickPendingIntent(it, tap) }
        }
        return v
    }

    private fun RemoteViews.show(id: Int, shown: Boolean) = setViewVisibility(id, if (shown) View.VISIBLE else View.GONE)
}
