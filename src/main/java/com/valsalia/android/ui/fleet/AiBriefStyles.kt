package com.valsalia.android.ui.fleet

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the picker's style across launches under a single key, not per server: switching
 * centrals does not switch the style. Holds the raw [AssistantStyle.rawValue] so the storage stays
 * string-serializable. Prod impl is [of]; tests use [Memory], so the panel never touches a real
 * preferences file under test.
 */
interface AiBriefStyles {
    /**
     * Null means nothing has been stored yet.
     */
    var raw: String?

    /** In-memory store for tests (and any caller that must not persist). */
    class Memory(override var raw: String? = null) : AiBriefStyles

    private class Prefs(private val prefs: SharedPreferences) : AiBriefStyles {
        /**
         * apply() writes asynchronously, and a null value removes the key.
         */
        override var raw: String?
            get() = prefs.getString(KEY, null)
            set(value) = prefs.edit().putString(KEY, value).apply()
    }

    /**
     * The application context is used so the store never holds on to an Activity.
     */
    companion object {
        private const val FILE = "valsalia.assistant"
        private const val KEY = "assistantStyle"

        /** Production SharedPreferences-backed store. */
        fun of(context: Context): AiBriefStyles =
            Prefs(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE))
    }
}
