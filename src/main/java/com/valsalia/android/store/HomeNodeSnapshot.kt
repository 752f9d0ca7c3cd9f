package com.valsalia.android.store

import com.valsalia.core.models.HomeNode

/**
 * A plain class, so there is no equals, hashCode or copy; two snapshots of the same state compare
 * unequal.
 */
class HomeNodeSnapshot(
    /** Whether an identity is present; the key itself is not carried. */
    val hasIdentity: Boolean = false,

    /** Per-node tokens, keyed by node id. */
    val tokens: Map<String, String> = emptyMap(),

    /** Per-node saved fingerprints, keyed by node id. */
    val fingerprints: Map<String, String> = emptyMap(),

    /** The saved home nodes. */
    val nodes: List<HomeNode> = emptyList(),

    /** The selected node id, or null when none is selected. */
    val selected: String? = null,

    /** Whether only the relay path is used. */
    val relayOnly: Boolean = false,

    /** The debug alternate relay ports. */
    val relayDebugAltPorts: List<Int> = emptyList(),

    /** Per-node accounts, keyed by node id. */
    val accounts: Map<String, Long> = emptyMap(),

    /** The current account, or null when none. */
    val account: Long? = null,

    /** When a key was last replaced, or null. */
    val keyReplacedAt: Long? = null,
) {
    /**
     * Only counts and the identity flag are printed, so token, fingerprint and id values never
     * appear in this string.
     */
    override fun toString(): String =
        "HomeNodeSnapshot(identity=$hasIdentity, nodes=${nodes.size}, tokens=${tokens.size})"
}
