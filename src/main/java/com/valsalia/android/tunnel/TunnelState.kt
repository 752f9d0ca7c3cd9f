package com.valsalia.android.tunnel

import com.valsalia.core.config.RussianRouting

/**
 * Tunnel state for the UI to observe. Carries enough for the tunnel page (name, location,
 * since-when) and the target to reconnect to.
 */
sealed class TunnelState {
    abstract val since: Long // when the current state began

    /**
     * True only for Connecting and Connected. An Error keeps its target but still reports false
     * here, as Disconnected does, so callers gating on a running process skip both.
     */
    val claimsLiveProcess: Boolean
        get() = this is Connecting || this is Connected

    /**
     * since defaults to 0L, so a bare Disconnected() carries no real start time.
     */
    data class Disconnected(
        val reason: String? = null,
        override val since: Long = 0L,
    ) : TunnelState()

    data class Connecting(
        val target: TunnelTarget,
        val place: String,
        val name: String,
        override val since: Long,
        val alwaysOn: Boolean = false,
        /** The typed outcome that sent us here when falling back. */
        val outcome: String? = null,
        val notice: String? = null,
        val fleet: FleetFacts? = null,
    ) : TunnelState() {
        /**
         * Both ids are read through target rather than stored, so copy() with a new target keeps
         * them in step.
         */
        val serverID: Long? get() = target.serverID
        val homeNodeID: String? get() = target.homeNodeID

        /** Fleet-road constructor taking a bare server id. */
        constructor(serverID: Long, place: String, name: String, since: Long, alwaysOn: Boolean = false) : this(
            target = TunnelTarget.Fleet(serverID), place = place, name = name, since = since, alwaysOn = alwaysOn,
        )
    }

    data class Connected(
        val target: TunnelTarget,
        val place: String,
        val name: String,
        override val since: Long,
        /** A one-line notice to surface; null when there is none. */
        val notice: String? = null,
        /** True when this tunnel was brought up by always-on. */
        val alwaysOn: Boolean = false,
        /** The country full name; empty when unresolved. */
        val country: String = "",
        /** The short country code; empty when unresolved. */
        val countryCode: String = "",
        /** The home anchor's session facts; null when there are none. */
        val home: HomeSessionFacts? = null,
        /** The data engine of a home road; null otherwise. */
        val engine: String? = null,
        /** The road name; null otherwise. */
        val road: String? = null,
        /** The Russian-traffic mode the tunnel is carrying. Defaults to [RussianRouting.Everything]. */
        val russianRouting: RussianRouting = RussianRouting.Everything,
        /** How many Russian prefixes are routed directly. */
        val russianPrefixCount: Int = 0,
        /** Non-null when the direct mode asked for a split the road cannot carry. */
        val splitInertReason: String? = null,
        /** The always-on lockdown posture. */
        val lockdown: Boolean = false,
        /** True while the connected session waits for its underlying network to return. */
        val waitingForNetwork: Boolean = false,
        /** The fleet road's operational facts; null when there are none. */
        val fleet: FleetFacts? = null,
    ) : TunnelState() {
        /** The fleet server id, null on the home-node road. */
        val serverID: Long? get() = target.serverID
        /** The anchor id, null on the fleet road. */
        val homeNodeID: String? get() = target.homeNodeID

        /** Fleet-road constructor taking a bare server id. */
        constructor(serverID: Long, place: String, name: String, since: Long, notice: String? = null, alwaysOn: Boolean = false, country: String = "", countryCode: String = "") : this(
            target = TunnelTarget.Fleet(serverID), place = place, name = name, since = since,
            notice = notice, alwaysOn = alwaysOn, country = country, countryCode = countryCode,
        )
    }

    /**
     * The bare constructor leaves outcome null and held false; use the target form when either one
     * matters.
     */
    data class Error(
        val text: String,
        val target: TunnelTarget?,
        override val since: Long,
        /** The typed outcome for the error; null when untyped. */
        val outcome: String?,
        /** The anchor-reported refusal reason; null otherwise. */
        val endKind: String? = null,
        /** True when a fallback for this target is currently held. */
        val held: Boolean = false,
    ) : TunnelState() {
        /**
         * Target is nullable here, so both ids are null when the error has no target. That
         * includes the bare constructor given a null server id.
         */
        val serverID: Long? get() = target?.serverID
        val homeNodeID: String? get() = target?.homeNodeID

        /** Fleet-road constructor taking a bare server id. */
        constructor(text: String, serverID: Long?, since: Long) : this(text, serverID?.let { TunnelTarget.Fleet(it) }, since, null)
    }
}
