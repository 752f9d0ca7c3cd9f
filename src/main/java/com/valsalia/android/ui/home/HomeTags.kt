package com.valsalia.android.ui.home

import com.valsalia.core.models.HomeNode

/**
 * Test tags of the home-node surfaces, typed here once.
 */
object HomeTags {
    const val RENAME_FIELD = "home-rename-field"
    const val RENAME_SAVE = "home-rename-save"
    const val FORGET_CONFIRM = "home-forget-confirm"
    const val DEVICE_KEY = "home-device-key"
    const val ADD_STRING = "home-add-string"
    const val ADD_NAME = "home-add-name"
    /** The switch that sends home-node connections through the relay. */
    const val RELAY_ONLY = "home-relay-only"
    /** Test lever: the fallback relay port 3478. */
    const val RELAY_PORT_3478 = "home-relay-port-3478"
    const val ADD_CONFIRM = "home-add-confirm"
    const val ADD_CANCEL = "home-add-cancel"
    const val PASSWORD_FIELD = "home-password-field"
    const val PASSWORD_OPEN = "home-password-open"
    const val PASSWORD_CANCEL = "home-password-cancel"

    // Screens, rows and controls.
    const val SCREEN = "home-nodes-screen"
    const val BACK = "home-nodes-back"
    const val ENTRY = "home-nodes-button"
    const val KEY_REPLACED = "home-key-replaced"
    const val KEY_REPLACED_OK = "home-key-replaced-ok"
    const val FLEET_HEADER = "fleet-list-header"
    const val HOME_HEADER = "home-list-header"
    const val SCAN = "home-scan"
    const val PASTE = "home-paste"
    const val PASSWORD_FOOTER = "home-password-footer"
    const val OUTCOME = "home-outcome"
    const val MESSAGE = "home-message"
    const val DIAGNOSTICS = "home-diagnostics"

    /** The row a home is shown as. */
    fun row(node: HomeNode) = "home-${key(node)}"

    /**
     * Every per-node tag is a fixed prefix plus [key], so two nodes with equal keys get equal
     * tags.
     */
    fun lock(node: HomeNode) = "home-lock-${key(node)}"

    fun verdict(node: HomeNode) = "home-verdict-${key(node)}"

    fun live(node: HomeNode) = "home-live-${key(node)}"

    fun selected(node: HomeNode) = "home-selected-${key(node)}"

    fun connectOffer(node: HomeNode) = "home-connect-offer-${key(node)}"

    fun screenRow(node: HomeNode) = "home-node-${key(node)}"

    fun unlock(node: HomeNode) = "home-unlock-${key(node)}"

    fun rename(node: HomeNode) = "home-rename-${key(node)}"

    fun forget(node: HomeNode) = "home-forget-${key(node)}"

    /** Tag-safe node ID: the kind, a dash, and the part after the first `:`. */
    fun key(node: HomeNode): String {
        // Splits at the first colon only: "manual:ab-cd:ef" gives kind "manual" and rest
        // "ab-cd:ef". With no colon the whole ID is the kind and rest is empty, so the key ends in
        // a bare dash.
        val (kind, rest) = node.id.split(":", limit = 2).let { it.first() to it.getOrElse(1) { "" } }
        // Dashes are dropped for manual IDs only; other kinds keep rest as it is, colons and
        // dashes included. Example: "manual:1234-5678-9abc-def0" becomes "manual-123456789abc".
        val tail = rest.filter { it != '-' }
        // Manual IDs lose their dashes and keep at most 12 characters.
        return if (kind == "manual") "manual-${tail.take(12)}" else "$kind-$rest"
    }
}
