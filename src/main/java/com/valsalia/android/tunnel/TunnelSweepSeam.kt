package com.valsalia.android.tunnel

import android.content.Context
import kotlin.time.Duration

/**
 * The fleet sweep's constructor, for hosts that have one.
 */
object TunnelSweepSeam {
    /**
     * What a successful build hands back.
     */
    class Made(
        val store: FleetSweepStore,
        val hands: FleetSweepHands,
        val networkType: () -> String,
        val settled: suspend (Duration) -> Boolean,
        /** Closes what the build started. */
        val close: () -> Unit,
    )

    /**
     * Builds the door writer for a context, when a host provides one.
     */
    @Volatile
    var doors: ((Context) -> ExtensionDoorWriter)? = null

    /**
     * Builds the sweep for a context, given a callback taking a string and one taking each
     * observed move.
     */
    @Volatile
    var hands: ((
        context: Context,
        report: (String) -> Unit,
        observed: (FleetSweepHands.Moved) -> Unit,
    ) -> Made)? = null
}
