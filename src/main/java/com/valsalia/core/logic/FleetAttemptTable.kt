package com.valsalia.core.logic

import com.valsalia.core.models.Transport
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

// the exact order and set of rows attempted over `transports` for `choice`.
// the chain is awg -> wg -> vless-reality -> vless-xhttp -> vmess-ws -> vmess-apigw, and awg/wg is
// emitted TWICE (the second row asks for a new local port) before the chain advances to the next transport.
//
// green: a set of validated protocol names; the awg/wg family counts as green if any member of it is.
// null = never probed = every transport is treated green; an explicit [] = all red.
object FleetAttemptTable {

    val order: List<String> = listOf(
        "awg",
        "wg",
        "vless-reality",
        "vless-xhttp",
        "vmess-ws",
        "vmess-apigw"
    )

    // permitted by choice => green => ranked by (preference rank, configuration priority, stable order index).
    // EXPANDED per-transport: an awg/wg transport yields TWO rows (own port, then a new local port) before the
    // next transport.
    fun rows(
        transports: List<Transport>,
        choice: TransportChoice,
        green: Set<String>?
    ): List<Row> {
        // the index is taken after both filters, so the final tie-break follows input order among
        // surviving transports only.
        val ordered = transports
            .filter { choice.permits(it.protocolName) }
            .filter { isGreen(it.protocolName, green) }
            .mapIndexed { index, transport -> index to transport }
            .sortedWith(
                Comparator { (lIndex, lhs), (rIndex, rhs) ->
                    val rankCompare = rank(lhs.protocolName).compareTo(rank(rhs.protocolName))
                    if (rankCompare != 0) return@Comparator rankCompare
                    // a lower priority value is attempted first, but only among transports of the
                    // same rank.
                    val priorityCompare = lhs.priority.compareTo(rhs.priority)
                    if (priorityCompare != 0) return@Comparator priorityCompare
                    lIndex.compareTo(rIndex)
                }
            )
            .map { it.second }
        return buildList {
            ordered.forEach { transport ->
                add(Row(transport.protocolName, transport.endpoint, newLocalPort = false))
                // only awg/wg get the retry row with a new local port, so the chain advances after
                // one row for every other protocol.
                if (isAmneziaFamily(transport.protocolName)) {
                    add(Row(transport.protocolName, transport.endpoint, newLocalPort = true))
                }
            }
        }
    }

    internal fun isGreen(name: String, green: Set<String>?): Boolean {
        if (green == null) return true
        if (name in green) return true
        // awg and wg stand in for each other here, so a validated "wg" also greens an "awg"
        // transport; an empty set still greens nothing.
        return isAmneziaFamily(name) && green.any { isAmneziaFamily(it) }
    }

    internal fun isAmneziaFamily(name: String): Boolean =
        name == "awg" || name == "wg"

    // unknown protocols rank after every listed one
    private fun rank(name: String): Int = order.indexOf(name).let { if (it < 0) order.size else it }

    @Serializable
    data class Row(
        val protocolName: String,
        val endpoint: String,
        @Required val newLocalPort: Boolean = false
    )
}
