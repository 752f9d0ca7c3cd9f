package com.valsalia.android.ui.consent

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers which version of the data disclosure was acknowledged on this device. Tiny non-secret
 * preferences.
 */
object ConsentStore {
  private const val PREFS_NAME = "consent"

  /** The version of the gate text the user acknowledged, or 0 if never. A fresh install reads 0 regardless of [DataDisclosure.currentVersion]. */
  fun acceptedVersion(context: Context): Int =
    prefs(context).getInt(DataDisclosure.storageKey, 0)

  /** Records this device's acknowledgement of the current disclosure version. */
  fun accept(context: Context) {
    // apply writes to disk in the background, and acceptedVersion sees the new value at once.
    prefs(context).edit().putInt(DataDisclosure.storageKey, DataDisclosure.currentVersion).apply()
  }

  /**
   * Uses the application context, so any Context passed in reaches the same file.
   */
  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * Forget any acceptance, so the gate shows as on a fresh install. Synchronous (commit, not
   * apply).
   */
  internal fun clear(context: Context) {
    // Wipes the whole consent file, not only the version key.
    prefs(context).edit().clear().commit()
  }

  /**
   * Record an acceptance version directly, as if the disclosure had been acknowledged at that
   * [version]. Synchronous (commit, not apply).
   */
  internal fun plant(context: Context, version: Int) {
    // Any version can be planted, including one above currentVersion.
    prefs(context).edit().putInt(DataDisclosure.storageKey, version).commit()
  }
}
