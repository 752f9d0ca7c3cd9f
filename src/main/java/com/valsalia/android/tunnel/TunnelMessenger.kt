package com.valsalia.android.tunnel

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.util.Log

/**
 * Binds to the tunnel service; a refused binding is released at once.
 */
fun bindReleasingRefusal(context: Context, intent: Intent, connection: ServiceConnection, tag: String): Boolean {
    val bound = try {
        // BIND_AUTO_CREATE starts the service if it is not running.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    } catch (security: SecurityException) {
        Log.w(tag, "the tunnel's service refused the binding (${security.javaClass.simpleName})")
        false
    }
    if (bound) return true
    // A false bindService still leaves the connection registered, so it is released here; where
    // nothing was registered, the unbind throws IllegalArgumentException.
    try {
        context.unbindService(connection)
    } catch (already: IllegalArgumentException) {
        Log.w(tag, "a refused binding had nothing to release (${already.javaClass.simpleName})")
    }
    return false
}
