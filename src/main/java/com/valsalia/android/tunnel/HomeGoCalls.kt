package com.valsalia.android.tunnel

/**
 * What a connect needs from the Go core.
 */
interface HomeGoCalls {
    /** Installs the relay-set cache. */
    fun homeSetRelayCache(directory: String)
    /** Brings the tunnel around [tunFd], everything else coming from the tunnel record. */
    fun homeTurnOn(json: String, tunFd: Int): String
    /**
     * The result is nullable, so callers must handle a missing snapshot for the handle.
     */
    fun homeSnapshot(handle: Int): String?
    fun homeCancel(session: String): Boolean
    /**
     * This takes the same session string as homeCancel.
     */
    fun homeRelease(session: String)
    fun homeRefreshRelayList(): String
    fun homeResolve(json: String): String
    /** Stops an active session. */
    fun wgTurnOff(handle: Int)
}
