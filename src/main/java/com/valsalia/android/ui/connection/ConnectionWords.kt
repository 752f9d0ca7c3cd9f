package com.valsalia.android.ui.connection

import com.valsalia.core.logic.ConnectionDetails
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * The Connection page's words.
 */
object ConnectionWords {
    /**
     * TITLE and RAIL hold the same text but are kept apart, so either can change alone.
     */
    const val TITLE = "Connection"
    const val RAIL = "Connection"

    internal const val NO_SERVER = "No server selected"

    const val STATUS = "Status"
    const val SERVER = "Server"
    const val ROUTES = "Routes"
    const val SPLIT_ROUTING = "Split routing"

    const val NAME = "Name"
    const val LOCATION = "Location"
    const val ENDPOINT = "Endpoint"
    const val TUNNEL_IP = "Tunnel IP"
    const val HOME_NODE = "Home node"
    const val OBFUSCATION = "Obfuscation"
    const val LOCAL_NETWORK = "Local network"

    const val LAST_CONNECT = "Last connect"

    /**
     * The generation is shown exactly as given, after the protocol name.
     */
    fun obfuscation(generation: String): String = "AmneziaWG $generation"

    /** Labels of a route rung: the one in use and the others. */
    const val IN_USE = "In use"
    const val AVAILABLE = "Available"

    /** A rung this build can't open is said so on the card. */
    fun rung(rung: ConnectionDetails.Rung): String =
        if (rung.isUsable) rung.label else "${rung.label} — not supported by this build"

    const val STARTING_TUNNEL = "Starting tunnel"
    const val CONNECTING = "Connecting"
    const val PREPARING_TUNNEL = "Preparing tunnel"
    /**
     * Also used as the local-network value when the LAN bypasses the tunnel.
     */
    const val OFF_THE_VPN = "Off the VPN"
    const val THROUGH_THE_VPN = "Through the VPN"

    /** True: the prefixes go through the VPN. False: the prefixes bypass the VPN. */
    fun prefixes(onlyRussia: Boolean): String =
        if (onlyRussia) "Prefixes in the VPN" else "Prefixes off the VPN"

    /**
     * A true lanBypass sends local traffic outside the tunnel and shows OFF_THE_VPN.
     */
    fun localNetwork(lanBypass: Boolean): String =
        if (lanBypass) OFF_THE_VPN else THROUGH_THE_VPN

    /**
     * The when has no else branch, so a new ConnectionStatus fails to compile until it gets a word
     * here.
     */
    fun statusWord(status: ConnectionStatus): String = when (status) {
        ConnectionStatus.Connected -> "Connected"
        ConnectionStatus.Connecting -> "Connecting"
        ConnectionStatus.Disconnected -> "Disconnected"
        ConnectionStatus.Error -> "Error"
        ConnectionStatus.WaitingForNetwork -> "Waiting for network"
        ConnectionStatus.Testing -> "Testing"
        ConnectionStatus.Reconnecting -> "Reconnecting"
    }

    /** The Trace card's last line — the attempt's total in seconds, to one decimal. */
    fun total(total: Duration): String = String.format(
        Locale.ROOT,
        "Total %.1fs",
        BigDecimal(total.toDouble(DurationUnit.SECONDS)).setScale(1, RoundingMode.HALF_EVEN),
    )
}
