/*
 * Sorts servers by ping into distinct host and port fronts, then uses a carry sweep, turned into
 * verdict rows by CarryPicture.of, to set aside fronts whose front carry step failed. The sweep
 * counts only when its network equals a known current network. Ranked also holds a flag built from
 * verdict counts over those trusted rows.
 */
package com.valsalia.core.client

import com.valsalia.core.logic.NodeCarryOrder
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

object DoorOrder {
    data class Ranked(
        val fronts: List<ControlFront>,
        val doubtful: List<ControlFront>,
        val doorsBeforeDoubtful: Boolean,
    )

    fun rank(
        servers: List<Server>,
        rtt: Map<Long, Int>,
        carry: CarryPicture?,
        network: String?,
    ): Ranked {
        // The carry picture only counts when it was taken on the same, known network.
        val trustedCarry = carry?.takeIf { network != null && network != "unknown" && it.network == network }
        /**
         * Rows with a repeated server ID keep the first one; without a trusted picture the map is
         * empty and every front stays in doors.
         */
        val rows = trustedCarry
            ?.rows
            ?.distinctBy { it.serverID }
            ?.associateBy { it.serverID }
            ?: emptyMap()
        val seen = HashSet<String>()
        val doors = mutableListOf<ControlFront>()
        val failedCarry = mutableListOf<ControlFront>()
        for (server in NodeCarryOrder.serversByPing(servers, rtt)) {
            if (server.frontPort !in 1L..65535L) continue
            val hostPart = ControlFront.hostOf(server.endpoint)?.takeIf { it.isNotEmpty() } ?: continue
            // The first server in ping order claims each host and port, so a later server on h:443
            // adds nothing.
            if (!seen.add("$hostPart:${server.frontPort}")) continue
            val front = ControlFront(hostPart, server.frontPort.toInt())
            // Only an explicit Failed verdict moves a front; Ok, Other or no row at all leaves it
            // in doors.
            if (rows[server.id]?.frontCarry == CarryVerdict.Failed) {
                failedCarry += front
            } else {
                doors += front
            }
        }
        /**
         * Counts cover every trusted row, including repeated IDs and servers skipped above.
         */
        val trusted = trustedCarry?.rows ?: emptyList()
        var okCount = 0
        var failedCount = 0
        var vlessAPIOK = false
        for (row in trusted) {
            when (row.frontCarry) {
                CarryVerdict.Ok -> okCount++
                CarryVerdict.Failed -> failedCount++
                CarryVerdict.Other -> Unit
            }
            if (row.vlessAPI == CarryVerdict.Ok) vlessAPIOK = true
        }
        /**
         * Three Failed and two Ok rows with one VlessAPI Ok gives true; two of each gives false.
         */
        return Ranked(doors, failedCarry, failedCount > okCount && vlessAPIOK)
    }

    data class CarryPicture(val network: String?, val rows: List<CarryRow>) {
        companion object {
            fun of(sweep: NodeCarrySweep): CarryPicture =
                CarryPicture(sweep.network, sweep.rows.map { row -> CarryRow(row.serverID, verdict(row.step(NodeCarryStep.FrontCarry)), verdict(row.step(NodeCarryStep.VlessAPI))) })

            /**
             * A missing step or any state besides Ok and Failed maps to Other.
             */
            private fun verdict(step: NodeCarryStepResult?): CarryVerdict =
                when (step?.state) {
                    NodeCarryState.Ok -> CarryVerdict.Ok
                    NodeCarryState.Failed -> CarryVerdict.Failed
                    else -> CarryVerdict.Other
                }
        }
    }

    data class CarryRow(
        val serverID: Long,
        val frontCarry: CarryVerdict = CarryVerdict.Other,
        val vlessAPI: CarryVerdict = CarryVerdict.Other,
    )

    enum class CarryVerdict { Ok, Failed, Other }
}
