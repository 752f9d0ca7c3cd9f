package com.valsalia.core.logic

import java.security.MessageDigest

/**
 * Decides what the launch refresh does, kept apart from the keychain so it can
 * be decided without a keychain.
 *
 * [Keep][HomeNodeRefreshAction.Keep] only follows when a token is held, the
 * stored fingerprint matches the current passkey and the row exists.
 */
object HomeNodeRefresh {

    fun action(
        hasRow: Boolean,
        hasToken: Boolean,
        storedFingerprint: String?,
        block: String,
    ): HomeNodeRefreshAction {
        val fingerprint = fingerprint(block)
        return when {
            // Without a token the other inputs are ignored and the passkey is installed afresh.
            !hasToken -> HomeNodeRefreshAction.Install(fingerprint)
            // A token with no stored fingerprint: an existing row is adopted, a missing one
            // recreated.
            storedFingerprint == null -> if (hasRow) {
                HomeNodeRefreshAction.Adopt(fingerprint)
            } else {
                HomeNodeRefreshAction.Restore(fingerprint)
            }
            // A changed block replaces the passkey even when the row exists.
            storedFingerprint != fingerprint -> HomeNodeRefreshAction.Install(fingerprint)
            // A matching fingerprint keeps the row if present, otherwise falls through to Restore.
            hasRow -> HomeNodeRefreshAction.Keep
            else -> HomeNodeRefreshAction.Restore(fingerprint)
        }
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes of [of]. */
    @OptIn(ExperimentalStdlibApi::class)
    fun fingerprint(of: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(of.toByteArray(Charsets.UTF_8))
            .toHexString()
}
