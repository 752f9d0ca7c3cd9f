package com.valsalia.android.servers

import android.content.Context
import android.content.SharedPreferences
import com.valsalia.core.logic.ServerOrder

/**
 * The chosen Servers sort, kept in SharedPreferences.
 *
 * A stored word nothing maps back to reads as ping.
 */
class ServerSortPreference(
    private val prefs: SharedPreferences,
) {
    fun read(): ServerOrder.Kind = parse(prefs.getString(KEY, null))

    fun write(kind: ServerOrder.Kind) {
        // apply writes to disk in the background; a read right after sees the new value.
        prefs.edit().putString(KEY, wordFor(kind)).apply()
    }

    companion object {
        const val FILE = "valsalia-list"
        const val KEY = "serverSort"

        /** The stored word is the entry's serial name. */
        fun wordFor(kind: ServerOrder.Kind): String =
            ServerOrder.Kind.serializer().descriptor.getElementName(kind.ordinal)

        /**
         * Linear scan of the entries; null, an unknown word or a renamed serial name all give
         * Ping.
         */
        fun parse(word: String?): ServerOrder.Kind =
            ServerOrder.Kind.entries.firstOrNull { wordFor(it) == word } ?: ServerOrder.Kind.Ping

        /**
         * The application context keeps no Activity alive.
         */
        fun of(context: Context): ServerSortPreference =
            ServerSortPreference(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE))
    }
}
