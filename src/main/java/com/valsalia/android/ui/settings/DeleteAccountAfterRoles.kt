package com.valsalia.android.ui.settings

import android.util.Log

import java.util.concurrent.CancellationException

/**
 * Prepares the account delete confirm. For a role with a household, the roster is read first so
 * the confirm can name the members that go with the account; if that read fails, the members are
 * marked as unknown instead. Every state change is skipped once [SettingsModel.epoch] no longer
 * matches [asked], and the preparing flag is always cleared at the end.
 */
suspend fun SettingsModel.deleteAccountAfterRoles(role: String, asked: Int) {
    try {
        if (AccountRoles.hasFamily(role)) {
            try {
                val roster = central.call { it.familyRoster() }
                // Skipped if a newer request changed the epoch during the read.
                if (asked == epoch) setDeleteTakesMembers(roster.members)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a failed household read.
                throw e
            } catch (e: Exception) {
                // The household could not be read, so the confirm names it as unverified.
                if (asked == epoch) setDeleteTakesUnknownMembers(true)
                Log.w(
                    "ValsaLiaUI",
                    "settings: the household could not be read before the delete " +
                        "(${e.javaClass.simpleName})",
                )
            }
        }
        if (asked == epoch) setConfirmingDelete(true)
    } finally {
        // Runs even on cancellation or failure, so the flag never stays set.
        if (asked == epoch) setPreparingDelete(false)
    }
}
