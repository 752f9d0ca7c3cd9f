package com.valsalia.android.tunnel

import com.valsalia.core.logic.RoutePolicy
import com.valsalia.core.logic.RoutePolicySnapshot
import com.valsalia.core.models.Server
import com.valsalia.core.models.TrafficEngine
import com.valsalia.core.models.Transport

/**
 * Builds the [RoutePolicy] of a session, either for a fleet server reached
 * over a given transport rung or for a home server.
 */
internal object SessionPolicy {

    /** The fleet's rung that went through: its protocol and endpoint are kept
     *  on the snapshot next to the server's own endpoint. */
    fun fleet(
        server: Server, rung: Transport, plan: TunnelPlan, engine: TrafficEngine, nowEpoch: Double,
    ): RoutePolicy =
        of(engine, server.endpoint, plan, rung.protocolName, rung.endpoint, nowEpoch)

    /** A home server: always the AWG engine, and no rung to record. */
    fun home(plan: TunnelPlan, endpoint: String, nowEpoch: Double): RoutePolicy =
        of(TrafficEngine.Awg, endpoint, plan, null, null, nowEpoch)

    /**
     * Both builders end here, so fleet and home policies differ only in engine, endpoint and rung
     * fields. The snapshot's applied count is taken from the same list passed beside it, so they
     * always agree: three applied entries give a count of 3.
     */
    private fun of(
        engine: TrafficEngine,
        endpoint: String,
        plan: TunnelPlan,
        rungProtocol: String?,
        rungEndpoint: String?,
        nowEpoch: Double,
    ): RoutePolicy = RoutePolicy(
        RoutePolicySnapshot(
            engine,
            endpoint,
            plan.lanBypass,
            plan.split.routing,
            plan.split.applied.size.toLong(),
            false,
            nowEpoch,
            // The carried byte count starts at zero for a new policy.
            0L,
            plan.dns,
            rungProtocol,
            rungEndpoint,
        ),
        plan.split.applied,
        null,
        emptyList(),
        plan.dns,
    )
}
