package com.valsalia.core.logic

import com.valsalia.core.models.PhoneOrigin

/**
 * Whether a finished resource test may be filed to the fleet rows, and if
 * not, the reason for keeping it on this device.
 *
 * A test with no node is kept, a test through a home node (`-1`) is kept
 * because the fleet has no row for it, and otherwise the rows go out only
 * when sharing is on and the operator's ASN is known.
 */
object ResourceReportGate {
    /**
     * The measured-but-not-filed wording, one constant per reason.
     */
    const val noServer = "no node to file the rows under"
    const val homeNode = "measured through a home node — kept on this device, the fleet has no row for it"
    const val sharingOff = "measured for this screen only — sharing is off"
    const val noProvider =
        "measured for this screen only — no operator (ASN) is known for this road, and the fleet files rows by it"

    sealed interface Verdict {
        /** The measurement stays on this device, for [reason]. */
        data class Keep(val reason: String) : Verdict

        /** The rows may be filed to the fleet. */
        data object Send : Verdict
    }

    /**
     * Ordered checks, each with the wording it deserves: node, home node,
     * the user's sharing switch, then the ASN.
     */
    fun verdict(serverID: Long?, sharing: Boolean, origin: PhoneOrigin?): Verdict = when {
        // Order matters: the first matching check picks the single reason kept.
        serverID == null -> Verdict.Keep(noServer)
        // Checked before the sharing switch, so a home-node test gets the home-node wording even
        // with sharing off.
        serverID == -1L -> Verdict.Keep(homeNode)
        !sharing -> Verdict.Keep(sharingOff)
        // A missing origin counts the same as an origin without an ASN.
        origin?.asn == null -> Verdict.Keep(noProvider)
        else -> Verdict.Send
    }
}
