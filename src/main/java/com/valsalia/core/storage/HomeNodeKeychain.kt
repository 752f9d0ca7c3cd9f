package com.valsalia.core.storage

/**
 * The home-node credentials held on this device. The token and
 * fingerprint stores are per home node, keyed by node id; the identity
 * is per device.
 */
interface HomeNodeKeychain {

    /** The account key that signs home-node claims. */
    fun loadHomeIdentity(): ByteArray?

    fun saveHomeIdentity(blob: ByteArray)

    /** The fingerprint recorded for a node's presented certificate. */
    fun loadCentralBlockFingerprint(nodeID: String): String?

    fun saveCentralBlockFingerprint(fingerprint: String, nodeID: String)

    /**
     * Keyed by node id like the matching load and save, so one call touches one node's
     * fingerprint.
     */
    fun deleteCentralBlockFingerprint(nodeID: String)

    /** The token a node handed back at claim. */
    fun loadHomeNodeToken(nodeID: String): String?

    fun saveHomeNodeToken(token: String, nodeID: String)

    /**
     * Removes only the token; the node's fingerprint needs its own delete.
     */
    fun deleteHomeNodeToken(nodeID: String)
}
