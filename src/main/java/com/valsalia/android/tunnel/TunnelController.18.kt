package com.valsalia.android.tunnel

import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import kotlinx.coroutines.Job

class TunnelController(private val clock: () -> Long) {

    private val pressing = ThreadLocal<Press>()

    /** An operator heard for a place, with its ASN and the ask it answered. */
    private class OperatorHeard(
        val place: PublicPlace,
        val asn: Long,
        val ask: Long
    )

    /** One press of a drive, identified by its token. */
    private class Press(@Volatile var token: Long)

    /** One AI-driven walk over a country (or over all of them when no country is given). */
    private inner class AiSession(
        val country: String?,
        asn: Long?,
        val systemStart: Boolean,
        val automatic: Boolean,
        var alwaysBefore: Boolean,
        val lan: Boolean,
        val routing: Routing,
        transport: TransportChoice,
        val redial: Boolean = false,
        val routingChanged: Boolean = false,
        val keptFirst: Long? = null
    ) {
        // number and since each call clock, so the two can differ.
        val number: Long = clock()
        // Captured once from the creating thread: null if no press was set there, and a later set
        // on pressing is not seen.
        val press: Press? = pressing.get()
        val since: Long = clock()
        // Passing this to AiHands here hands out the session before the properties below are set,
        // so anything read from it during construction sees their defaults (null, 0, false).
        val walk: FleetAiWalk = FleetAiWalk(country, routing.asked, asn, transport, AiHands(this))
        val request: Long = 1L

        // Reads the walk, not the transport argument.
        val choice: TransportChoice
            get() = walk.transport

        var leftSince: Long? = null

        /** True when a person started this session rather than the system or an automatic trigger. */
        val pressed: Boolean
            get() = !systemStart && !automatic

        @Volatile var ask: ProviderAsk? = null
        @Volatile var heard: OperatorHeard? = null
        @Volatile var roadAsk: Long = 0L
        @Volatile var list: List<Server>? = null
        var operatorWait: Job? = null
        var asksAgain: Int = 0
        var fatal: String? = null
        @Volatile var inFlight: Boolean = false
        @Volatile var calledOff: Boolean = false
        @Volatile var sweeping: RunSweep? = null
        @Volatile var held: OnceFd? = null
        var moving: FleetPlan? = null
        var stood: Boolean = false
        var lastNotes: FleetAiSessionNotes? = null

        val ended: Boolean
            get() = walk.ended

        val what: String
            get() = country?.let { "the walk over $it" } ?: "AI"

        // With no country and no redial this gives "request 1 · AI · " plus the transport's raw
        // value.
        val line: String
            get() = "request $request \u00b7 $what \u00b7 ${choice.rawValue}" +
                (if (redial) " \u00b7 a redial" else "")
    }
}
