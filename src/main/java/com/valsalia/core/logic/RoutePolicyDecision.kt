package com.valsalia.core.logic

import com.valsalia.core.models.redacted
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Outcome of classifying one remote address with [RoutePolicy.decide].
 */
@Serializable(with = RoutePolicyDecisionSerializer::class)
sealed interface RoutePolicyDecision {
    /** Traffic goes through the VPN. */
    data object Vpn : RoutePolicyDecision
    /** A Russian route wins and bypasses the VPN. Holds the matching prefix text. */
    data class RussianDirect(val prefix: String) : RoutePolicyDecision { override fun toString(): String = "RussianDirect(prefix=${prefix.toString().redacted()})" }
    /** A Russian route wins in Only Russia and goes through the VPN. Holds the matching prefix text. */
    data class RussianViaVPN(val prefix: String) : RoutePolicyDecision { override fun toString(): String = "RussianViaVPN(prefix=${prefix.toString().redacted()})" }
    /** Only Russia with Russian routes applied, but no route matches. */
    data object DirectNotRussian : RoutePolicyDecision
    /** A LAN prefix bypasses regardless of Russian routing mode. */
    data class LanBypass(val prefix: String) : RoutePolicyDecision { override fun toString(): String = "LanBypass(prefix=${prefix.toString().redacted()})" }
    /** A control-plane route bypasses the VPN. */
    data class ControlPlane(val address: String) : RoutePolicyDecision {
        /**
         * Redacted so logging a decision does not print the raw address, which the data class
         * default would.
         */
        override fun toString(): String = "ControlPlane(address=${address.redacted()})"
    }
    /** The node's endpoint address always bypasses. */
    data object EndpointExclusion : RoutePolicyDecision
    /**
     * An IPv6 address while the profile does not carry IPv6; returned before any prefix match.
     */
    data object Ipv6Unavailable : RoutePolicyDecision
    /**
     * The remote address did not parse for the requested family.
     */
    data object Unknown : RoutePolicyDecision

    /**
     * Short display text. The when covers every case, so a new subtype will not compile until it
     * gets a label.
     */
    val label: String get() = when (this) {
        Vpn -> "VPN"; is RussianDirect -> "RU direct"; is RussianViaVPN -> "RU via VPN"; DirectNotRussian -> "Direct"; is LanBypass -> "LAN bypass"; is ControlPlane -> "Control plane"
        EndpointExclusion -> "Node endpoint"; Ipv6Unavailable -> "IPv6 not carried"; Unknown -> "Unknown"
    }
}
