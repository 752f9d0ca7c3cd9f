/*
 * Maps IP protocol numbers to a sealed set of known protocols, with a catch-all that keeps the raw
 * number, and gives each a display label.
 */
package com.valsalia.core.models

/** IP协议号，未识别的号归入Other */
sealed interface TrafficProtocol {

    val label: String
        get() = when (this) {
            Tcp -> "TCP"
            Udp -> "UDP"
            Icmp -> "ICMP"
            Icmpv6 -> "ICMPv6"
            is Other -> "IP proto $number"
        }

    companion object {
        /**
         * Example: TrafficProtocol(6) yields Tcp, while TrafficProtocol(47) yields Other(47),
         * whose label is "IP proto 47".
         */
        operator fun invoke(number: Int): TrafficProtocol = when (number) {
            6 -> Tcp
            17 -> Udp
            1 -> Icmp
            58 -> Icmpv6
            else -> Other(number)
        }
    }

    data object Tcp : TrafficProtocol
    data object Udp : TrafficProtocol
    data object Icmp : TrafficProtocol
    data object Icmpv6 : TrafficProtocol
    data class Other(val number: Int) : TrafficProtocol
}
