package com.valsalia.android.ui.speedtest

/**
 * A session as far as this screen reads it.
 */
data class SpeedTestSession(
    val up: Boolean,
    val node: String?,
    /**
     * The display string for the node. Defaults to [node].
     */
    val nodeText: String? = node,
    val serverID: Long? = null,
    /**
     * The transport carrying the session, or `null` when unknown.
     */
    val road: String? = null,
    /**
     * Whether this session is the account's home network.
     */
    val home: Boolean = false,
    /**
     * Whether this home session may serve as an exit.
     */
    val homeExit: Boolean = false,
    /**
     * Whether the session goes through a relay.
     */
    val viaRelay: Boolean = false,
) {
    /**
     * A live home session that may not serve as an exit.
     */
    val homeCarriesOnlyItself: Boolean get() = up && home && !homeExit

    /**
     * None is down with no node, so nodeText is null too; serverID and road are null, and home,
     * homeExit and viaRelay are false, so homeCarriesOnlyItself is false.
     */
    companion object {
        /**
         * No session at all.
         */
        val None = SpeedTestSession(up = false, node = null)
    }
}
