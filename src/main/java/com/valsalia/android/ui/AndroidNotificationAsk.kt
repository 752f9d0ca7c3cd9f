package com.valsalia.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Asks for the notification permission on Android 13 and later: true at most
 * once, and only while the permission is not granted. */
class AndroidNotificationAsk(context: Context) : NotificationAsk {

    private val context: Context = context.applicationContext

    override fun takeAsk(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that there is nothing
        // to ask.
        if (Build.VERSION.SDK_INT < 33) return false
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once asked, never again, even if the permission was refused.
        if (prefs.getBoolean(KEY_ASKED, false)) return false
        // The flag is set before returning true, so a second call gets false even before the write
        // reaches disk.
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        return true
    }

    private companion object {
        const val PREFS = "ui"
        const val KEY_ASKED = "notifications_asked"
    }
}
