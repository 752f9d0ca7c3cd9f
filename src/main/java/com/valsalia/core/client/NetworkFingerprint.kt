package com.valsalia.core.client

/**
 * Classifies a network from its connectivity flags into a coarse,
 * privacy-safe bucket (`wired` / `wifi` / `cell` / `other` / `unknown`).
 *
 * The bucket is deliberately coarse: it contains NO SSID, BSSID, roster
 * version, or any location-grade identifier — only an interface class.
 */
object NetworkFingerprint {
    /**
     * Flags are checked in order, so an unsatisfied network is always unknown and wired outranks
     * wifi, which outranks cellular.
     */
    fun of(satisfied: Boolean, wired: Boolean, wifi: Boolean, cellular: Boolean): String = when {
        !satisfied -> "unknown"
        wired -> "wired"
        wifi -> "wifi"
        cellular -> "cell"
        else -> "other"
    }

    const val unknown = "unknown"
}
