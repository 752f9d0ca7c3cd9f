/*
 * Converts a connection-route value between its wire string and a fixed set of cases. The
 * companion's invoke parses the string, and raw turns a case back into that same string. isRelayed
 * and text are read from the case, so callers parse once and then branch on the result. Any
 * non-empty string that is not recognised is kept as Other, so invoke(s).raw gives back s for
 * every non-empty s.
 */
package com.valsalia.core.models

/**
 * Как проложено соединение с домашним узлом — напрямую (`punch`) или через релей — и почему.
 * Неизвестные значения сохраняются в [Other].
 */
sealed class HomeCarriage {
    data object Punch : HomeCarriage()
    data object NodeSymmetric : HomeCarriage()
    data object ClientSymmetric : HomeCarriage()

    data object ClientUnverified : HomeCarriage()

    data object Forced : HomeCarriage()
    data object PredatesRelay : HomeCarriage()
    data class Other(val value: String) : HomeCarriage()

    companion object {
        /**
         * An empty string gives null, not Other. An unrecognised string such as "udp-relay"
         * becomes Other("udp-relay"), keeping its text for raw and text.
         */
        operator fun invoke(raw: String): HomeCarriage? = when (raw) {
            "" -> null
            "punch" -> Punch
            "node-symmetric" -> NodeSymmetric
            "client-symmetric" -> ClientSymmetric
            "client-unverified" -> ClientUnverified
            "forced" -> Forced
            "client-predates-relay" -> PredatesRelay
            else -> Other(raw)
        }

        /**
         * Lists the six named cases in declaration order. Other is left out because it has no
         * single value.
         */
        val known: List<HomeCarriage> by lazy {
            listOf(Punch, NodeSymmetric, ClientSymmetric, ClientUnverified, Forced, PredatesRelay)
        }
    }

    val raw: String
        get() = when (this) {
            Punch -> "punch"
            NodeSymmetric -> "node-symmetric"
            ClientSymmetric -> "client-symmetric"
            ClientUnverified -> "client-unverified"
            Forced -> "forced"
            PredatesRelay -> "client-predates-relay"
            is Other -> value
        }

    val isRelayed: Boolean
        get() = when (this) {
            // Only these two cases are direct. Any unrecognised value in Other counts as relayed.
            Punch, PredatesRelay -> false
            NodeSymmetric, ClientSymmetric, ClientUnverified, Forced, is Other -> true
        }

    val text: String
        get() = when (this) {
            Punch -> "direct, by punching"
            NodeSymmetric -> "through the relay — the node has a symmetric NAT"
            ClientSymmetric -> "through the relay — this device has a symmetric NAT"

            ClientUnverified -> "through the relay — this device's NAT kind could not be determined"

            Forced -> "through the relay — as the setting on this device demands"
            PredatesRelay -> "direct — a build older than the relay"
            is Other -> value
        }
}
