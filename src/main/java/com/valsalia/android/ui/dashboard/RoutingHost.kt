package com.valsalia.android.ui.dashboard

import com.valsalia.core.config.RussianRouting

interface RoutingHost {
    val liveAdmitted: Boolean

    /** Whether the app holds a live VPN tunnel. */
    val tunnelUp: Boolean

    /** A route command for the current node is in flight. */
    val commandInFlight: Boolean

    /** Whether a connection is being set up. */
    val connecting: Boolean

    val russianRouting: RussianRouting

    fun forgetShown()

    /** Waits for the split-tunnel check before a redial. */
    suspend fun awaitSplitCheck()

    /**
     * [drop] gives the sentence to show when there is no node or nothing is chosen.
     */
    fun redial(why: String, drop: RoutingDrop)

    fun writeRussianRouting(mode: RussianRouting)

    fun moveSelectionUnder(mode: RussianRouting)

    fun russianRoutingKept(mode: RussianRouting)
}
