package com.valsalia.android.ui.settings

/** What the VPN settings need from the screen that runs the tunnel. */
interface VpnHost {
    val tunnelUp: Boolean
    val commandInFlight: Boolean

    /**
     * Told when auto-connect is switched on; [why] says what switched it.
     */
    fun autoConnectTurnedOn(why: String)

    /** Dial the tunnel again; [why] says what asked for it. */
    fun redial(why: String)

    /** Re-read the servers. */
    suspend fun refreshServers()

    /** The resolvers of the servers, one list per server. */
    fun serverResolvers(): List<List<String>>
}
