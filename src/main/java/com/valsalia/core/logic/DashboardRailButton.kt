package com.valsalia.core.logic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Buttons of the dashboard's quick-actions rail, with their storage ids and plan gates.
 */
@Serializable
enum class DashboardRailButton(val rawValue: String) {
    /**
     * Serial names equal the storage ids, so serialized and stored forms read the same.
     */
    @SerialName("connection") Connection("connection"),
    @SerialName("log") Log("log"),
    @SerialName("record") Record("record"),
    @SerialName("homeNodes") HomeNodes("homeNodes"),
    @SerialName("order") Order("order");

    /** Plan surface that gates the button: nodes = the gated home-node feature. */
    val surface: AccountPlan.Surface
        get() = when (this) {
            // Every button except HomeNodes shares the Laboratory gate.
            Connection, Log, Record, Order -> AccountPlan.Surface.Laboratory
            HomeNodes -> AccountPlan.Surface.HomeNodes
        }

    /**
     * Lookup by storage id is exact and case-sensitive, and allowed keeps declaration order.
     */
    companion object {
        /** Storage ids map back to buttons; unknown ids give null. */
        operator fun invoke(rawValue: String): DashboardRailButton? =
            entries.firstOrNull { it.rawValue == rawValue }

        /** Buttons whose plan gate passes [plan]. */
        fun allowed(plan: String?): List<DashboardRailButton> =
            entries.filter { AccountPlan.drawn(it.surface, plan) }
    }
}
