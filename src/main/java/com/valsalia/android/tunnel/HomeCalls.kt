package com.valsalia.android.tunnel

import com.valsalia.core.models.HomeConnectResult
import com.valsalia.core.models.HomeResolveParams
import com.valsalia.core.models.HomeResolveResult
import com.valsalia.core.models.HomeSnapshot

/**
 * The home calls — the `zr_home_*` surface, Kotlin-shaped so tests can fake it. [GoHome] adapts
 * the bridge.
 */

interface HomeCalls {

    /**
     * Resolves a home session from [params].
     */
    fun resolve(params: HomeResolveParams): HomeResolveResult

    /**
     * Brings the home tunnel up for [session] over the given tunnel fd.
     */
    fun turnOn(session: String, fd: TunnelFd): HomeConnectResult

    /** Release [session]. */
    fun release(session: String)

    /** Cancel [session]. */
    fun cancel(session: String): Boolean

    /**
     * Turns off the tunnel behind [handle].
     */
    fun discard(handle: Int)

    /**
     * Reads [handle]'s state; null when the bridge has none.
     */
    fun snapshot(handle: Int): HomeSnapshot?

    /**
     * Starts a background refresh of the door list without blocking the caller. A no-op by default.
     */
    fun refreshRelayListBehind() = Unit

    /**
     * Waits, bounded by [timeoutNanos], for a background refresh to finish. Returns whether it
     * finished; true by default.
     */
    fun awaitBehind(timeoutNanos: Long): Boolean = true
}
