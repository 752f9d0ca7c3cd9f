package com.valsalia.core.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// How Russian traffic is routed, with its wire value.
@Serializable
enum class RussianRouting {
    /** Everything goes through the VPN. */
    @SerialName("everything") Everything,

    /** Russian prefixes stay off the VPN; the rest goes through it. */
    @SerialName("all_but_russia") AllButRussia,

    /** Only Russian prefixes go through the VPN, so only a Russian node carries it. */
    @SerialName("only_russia") OnlyRussia;

    /** Must match the SerialName values and [fromRawValue]. */
    val rawValue: String
        get() = when (this) {
            Everything -> "everything"
            AllButRussia -> "all_but_russia"
            OnlyRussia -> "only_russia"
        }

    /** The mode's name as the routing tile and sheet show it. */
    val title: String
        get() = when (this) {
            Everything -> "Everything"
            AllButRussia -> "All but Russia"
            OnlyRussia -> "Only Russia"
        }

    /** The sheet row's lines under the title: where Russian sites and the rest go. */
    val lines: List<String>
        get() = when (this) {
            Everything -> listOf("Russian sites and the rest go through the VPN.")
            AllButRussia -> listOf("Russian sites go straight, off the VPN.", "The rest goes through the VPN.")
            OnlyRussia -> listOf("Russian sites go through the VPN, on a Russian node.", "The rest goes straight, off the VPN.")
        }

    /** Whether the mode applies the served Russian list. */
    val usesList: Boolean get() = this != Everything

    /** Whether a server in [countryCode] may carry this mode: only a Russian one for [OnlyRussia]. */
    fun admits(countryCode: String?): Boolean =
        this != OnlyRussia || countryCode?.uppercase() == "RU"

    companion object {
        /// The mode for a wire value, or null when it names none.
        fun fromRawValue(raw: String): RussianRouting? = entries.firstOrNull { it.rawValue == raw }
    }
}
