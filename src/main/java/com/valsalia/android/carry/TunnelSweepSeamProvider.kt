package com.valsalia.android.carry

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.valsalia.android.tunnel.ExtensionDoorFile
import com.valsalia.android.tunnel.TunnelRoadReading
import com.valsalia.android.tunnel.TunnelSweepSeam

/**
 * Mounts the sweep's seams in `:tunnel`'s own process — the only behaviour
 * this provider has.
 *
 * The hands it mounts:
 *
 *  1. The sweep's hands and doors on [TunnelSweepSeam].
 *
 *  2. Go's probe surface ([TunnelGoProbes]), fed by the interface index of
 *     this process's [TunnelRoadReading].
 *
 * A refusal from [TunnelProcess] skips everything; a failure while mounting
 * is logged and leaves the sweep without hands.
 */
class TunnelSweepSeamProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Refuse before any state is touched.
        TunnelProcess.refusal("The sweep's hands of :tunnel (TunnelSweepSeamProvider)")?.let {
            Log.w(TAG, it)
            // Return true even on refusal: the provider still loads and only the mounting is
            // skipped.
            return true
        }
        try {
            // A null context throws here and lands in the catch below, so nothing after this line
            // is mounted.
            val use = context ?: error("no context")
            TunnelSweepSeam.hands = { at, say, told -> TunnelSweepHands.make(at, say, told) }
            // The door is the given context's own files dir.
            TunnelSweepSeam.doors = { at -> ExtensionDoorFile(at.filesDir) }
            val road = TunnelRoadReading.of(use)
            // The probes name this client with the credential in :tunnel's own store.
            FleetProbe.use(use)
            // The suspend lambda asks the same road for its interface index each time it runs, not
            // once at install.
            if (!TunnelGoProbes.install(suspend { road.interfaceIndex() })) {
                // A false result only logs; the hands and doors set above stay mounted.
                Log.w(TAG, "carry probes: :tunnel's were not installed")
            }
        } catch (error: Exception) {
            // Only the exception's class name is logged, not its message.
            Log.w(TAG, "the sweep's hands of :tunnel did not install (${error.javaClass.simpleName}); no sweep under a session")
        }
        return true
    }

    /**
     * No data surface: queries return null and writes report zero rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private companion object {
        const val TAG = "ValsaLiaTunnel"
    }
}
