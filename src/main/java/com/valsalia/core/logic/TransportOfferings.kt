package com.valsalia.core.logic

import com.valsalia.core.logic.TransportChoice.Auto
import com.valsalia.core.logic.TransportChoice.Offering
import com.valsalia.core.logic.TransportChoice.Pinned

/** Transports offered when choosing a node, in display order. */
val TransportChoice.Companion.offerings: List<Offering> get() = OFFERINGS

/**
 * List order is display order, with All first. `title` and `shortTitle` read their names here. A
 * pinned name not listed, such as Pinned("wg"), falls back to its wire name.
 */
private val OFFERINGS = listOf(
    Offering(Auto, "All", "All"),
    Offering(Pinned("awg"), "AmneziaWG", "AWG"),
    Offering(Pinned("vless-reality"), "VLESS REALITY", "VLESS"),
    Offering(Pinned("vless-xhttp"), "XHTTP", "XHTTP"),
    Offering(Pinned("vmess-ws"), "WebSocket", "WS"),
    Offering(Pinned("vmess-apigw"), "API Gateway", "APIGW"),
)

/** The offerings this build can dial — one it can't is simply not shown. Choices without a pinned
 *  protocol are always offered. */
fun TransportChoice.Companion.offeredBy(capabilities: TransportCapabilities): List<Offering> =
    OFFERINGS.filter { it.choice.pinnedProtocol?.let { name -> TransportSupport.speaks(name, capabilities) } ?: true }

/** A choice's short name: the offering's own short title where one exists, else the wire name. */
val TransportChoice.shortTitle: String
    get() = when (this) {
        // All is answered directly rather than looked up, and matches its offering's short title.
        Auto -> "All"
        is Pinned -> OFFERINGS.firstOrNull { it.choice == this }?.shortTitle ?: protocolName
    }

/** A choice's full name: the offering's own title where one exists, else the wire name. */
val TransportChoice.title: String
    get() = when (this) {
        // Kept equal to the All offering's title, so both paths read the same.
        Auto -> "All"
        is Pinned -> OFFERINGS.firstOrNull { it.choice == this }?.title ?: protocolName
    }

/** Where the choice lives. */
val TransportChoice.Companion.chosenWhere: String get() = "Choose a node → Transport"
