package com.valsalia.core.logic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dashboard card tiles: canonical tile ids, their width in the card's 2-up grid,
 * and the plan surface each tile draws behind.
 */
@Serializable
enum class DashboardTile(val rawValue: String) {
    /**
     * Serial names equal the storage ids, so serialized and stored forms read the same.
     */
    @SerialName("ipAddress") IpAddress("ipAddress"),
    @SerialName("routing") Routing("routing"),
    @SerialName("sitesOpen") SitesOpen("sitesOpen"),
    @SerialName("session") Session("session"),
    @SerialName("workingServers") WorkingServers("workingServers"),
    @SerialName("api") Api("api");

    /** Half-width slot of the card's 2-up grid: Routing and Sites Open. */
    val isHalf: Boolean
        get() = when (this) {
            // There is no else branch, so a new tile must be given a width and a surface before it
            // compiles.
            Routing, SitesOpen -> true
            IpAddress, Session, WorkingServers, Api -> false
        }

    /**
     * Plan surface gating the tile; a plan that doesn't draw the surface drops the tile.
     * null = no gate (the tile survives every plan).
     */
    val surface: AccountPlan.Surface?
        get() = when (this) {
            IpAddress, Api -> AccountPlan.Surface.Laboratory
            WorkingServers -> AccountPlan.Surface.NodeTests
            SitesOpen -> AccountPlan.Surface.Resources
            // These two tiles draw for every plan, including a null plan.
            Routing, Session -> null
        }

    /**
     * Lookup by storage id is exact and case-sensitive.
     */
    companion object {
        /** Default card order. */
        val defaultOrder: List<DashboardTile> = listOf(IpAddress, Routing, SitesOpen, Session, WorkingServers, Api)

        /**
         * Tiles that draw for a plan: gated tiles DROP for plans without the
         * surface. Drop-only, so [DashboardGrid] pairs the survivors and a filtered
         * half-tile's partner renders FULL.
         */
        fun allowed(plan: String?, from: List<DashboardTile> = defaultOrder): List<DashboardTile> =
            from.filter {
                // Tiles keep the order of from, with duplicates included.
                val surface = it.surface
                surface == null || AccountPlan.drawn(surface, plan)
            }

        /** Storage ids map back to tiles; unknown ids give null. */
        operator fun invoke(rawValue: String): DashboardTile? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
