package com.valsalia.android.ui.routing

import com.valsalia.android.tunnel.PlanSplit
import com.valsalia.android.tunnel.RouteInstall
import com.valsalia.android.tunnel.TunnelPlan
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.core.config.RussianList
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.SplitRoutes
import com.valsalia.core.config.TunnelRoutes
import com.valsalia.core.logic.RoutingTileFacts
import com.valsalia.core.logic.SplitRouting

/** All the map and the tiles know about what the VPN is actually carrying, in one place. */
object RoutingFacts {
    /** What a chosen list mode applies to this device, and why any of it cannot apply. */
    data class Projection(
        val applied: Int,
        val inertReason: String?,
    )

    /** One row of the routing picker: a mode, whether it can be picked here, and why not. */
    data class SheetRow(val mode: RussianRouting, val enabled: Boolean, val reason: String?)

    /** The projection of every list mode onto this device, from the given [list] joined with the
     *  built-in Russian list. */
    fun project(list: SplitRoutes?, sdkInt: Int): Map<RussianRouting, Projection> =
        RussianList.union(list?.groups).let { lines ->
            RussianRouting.entries.filter { it.usesList }.associateWith { mode ->
                PlanSplit.of(mode, lines, sdkInt).let { Projection(it.applied.size, it.inertReason) }
            }
        }

    /** The connection whose routing the picker may speak for: `Connected` itself, and while
     *  `Connecting`, the last connection that was up. */
    fun carrying(state: TunnelState, lastUp: TunnelState.Connected?): TunnelState.Connected? =
        when (state) {
            is TunnelState.Connected -> state
            is TunnelState.Connecting -> lastUp
            else -> null
        }

    /** The mode the routing tile shows: the carrying connection's mode where it has one, otherwise
     *  the chosen one. */
    fun tileMode(
        state: TunnelState,
        chosen: RussianRouting,
        lastUp: TunnelState.Connected? = null,
    ): RussianRouting =
        when (val up = carrying(state, lastUp)) {
            null -> chosen
            else -> up.russianRouting ?: chosen
        }

    /** The routing tile's facts, assembled from this object's guards so that no caller re-derives
     *  any of them. */
    fun tileFacts(state: TunnelState, chosen: RussianRouting, lastUp: TunnelState.Connected? = null): RoutingTileFacts =
        RoutingTileFacts.build(
            tileMode(state, chosen, lastUp),
            carrying(state, lastUp) != null,
            carrying(state, lastUp)?.target is TunnelTarget.Home,
            carrying(state, lastUp)?.countryCode.orEmpty(),
        )

    /** What the map is about to say.
     *
     *  While a connection is carrying, from the connection itself; otherwise a forecast from the
     *  [projected] list mode. */
    fun splitState(
        state: TunnelState,
        chosen: RussianRouting,
        lanBypass: Boolean,
        lastUp: TunnelState.Connected? = null,
        projected: (RussianRouting) -> Projection?,
    ): SplitRouting.State =
        when (val up = carrying(state, lastUp)) {
            // No connection is carrying, so this is a forecast from the chosen mode, not a report.
            null ->
                when {
                    // A mode with no list never consults the count.
                    !chosen.usesList ->
                        SplitRouting.State(chosen, russianCount = 0, lanBypass, inertReason = null)
                    else -> {
                        // A list mode with no projection forecasts nothing applied and no reason,
                        // just as a listless mode does.
                        val forecast =
                            projected(chosen)
                                ?: return SplitRouting.State(chosen, russianCount = 0, lanBypass, inertReason = null)
                        // Count and reason come from one projection, so they always agree.
                        SplitRouting.State(chosen, forecast.applied, lanBypass, forecast.inertReason)
                    }
                }
            else -> SplitRouting.State(askedOf(up), up.russianPrefixCount, lanBypass, up.splitInertReason)
        }

    /**
     * One row per mode, in entry order. Only All but Russia can be disabled, and only below SDK
     * 33.
     */
    fun sheetRows(sdkInt: Int): List<SheetRow> =
        RussianRouting.entries.map { mode ->
            // All but Russia needs Android 13 or newer.
            val existsHere = mode != RussianRouting.AllButRussia || sdkInt >= RouteInstall.EXCLUDE_ROUTE_API
            SheetRow(mode, enabled = existsHere, reason = if (existsHere) null else RoutingWords.NEEDS_ANDROID_13)
        }

    /** Whether to warn that lockdown may drop traffic: only while connected with lockdown on and a
     *  mode other than [RussianRouting.Everything] picked. */
    fun warnsOfLockdown(
        state: TunnelState,
        picked: RussianRouting,
    ): Boolean = state is TunnelState.Connected && state.lockdown && picked != RussianRouting.Everything

    /** The mode the user asked for on [up]: where no Russian prefixes were applied and a known
     *  reason says why, the mode that reason was stamped for; otherwise the connection's own mode. */
    fun askedOf(up: TunnelState.Connected): RussianRouting =
        when {
            // Prefixes were applied, so the connection's mode is what is carrying.
            up.russianPrefixCount > 0 -> up.russianRouting

            // No prefixes and no reason means there is nothing to reinterpret.
            up.splitInertReason == null -> up.russianRouting

            // Each known reason names the mode it was stamped for.
            up.splitInertReason == "VPN except Russian sites needs Android 13 or newer — everything is going through the VPN." ->
                RussianRouting.AllButRussia

            // Each list mode's zero-prefix reason is its own text, so equal text identifies the
            // mode.
            up.splitInertReason == TunnelRoutes.inertReason(RussianRouting.AllButRussia, 0) ->
                RussianRouting.AllButRussia

            up.splitInertReason == TunnelRoutes.inertReason(RussianRouting.OnlyRussia, 0) ->
                RussianRouting.OnlyRussia

            // A refused list stamps a different reason per mode, so a match recovers the mode
            // asked for.
            up.splitInertReason == TunnelPlan.listRefusedReason(RussianRouting.AllButRussia) ->
                RussianRouting.AllButRussia

            // A reason matching none of these leaves the connection's own mode.
            up.splitInertReason == TunnelPlan.listRefusedReason(RussianRouting.OnlyRussia) ->
                RussianRouting.OnlyRussia

            else -> up.russianRouting
        }
}
