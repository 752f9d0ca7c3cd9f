package com.valsalia.core.logic

/**
 * The user's protocol picker state, persisted as its [rawValue] — `"auto"`
 * or `"pinned:<proto>"`.
 */
sealed interface TransportChoice {
    data object Auto : TransportChoice
    data class Pinned(val protocolName: String) : TransportChoice

    /** The persisted form, parsed back by [invoke]. */
    val rawValue: String
        get() = when (this) {
            is Auto -> "auto"
            is Pinned -> "pinned:$protocolName"
        }

    /** The pinned protocol, or `null` for [Auto]. */
    val pinnedProtocol: String?
        get() = (this as? Pinned)?.protocolName

    /**
     * Does this choice permit [protocolName]?
     *
     * [Auto] permits everything. A pin permits only that exact protocol.
     */
    fun permits(protocolName: String): Boolean = when (this) {
        is Auto -> true
        is Pinned -> this.protocolName == protocolName
    }

    companion object {
        /**
         * Parse a persisted value. Unrecognised input falls back to [Auto].
         */
        operator fun invoke(rawValue: String): TransportChoice {
            // The prefix match is case-sensitive, so "Pinned:wg" parses as Auto.
            if (!rawValue.startsWith("pinned:")) return Auto
            val proto = rawValue.removePrefix("pinned:")
            // Only these names are accepted. A Pinned built with any other name does not
            // round-trip, because its rawValue parses back as Auto.
            return when (proto) {
                "vless-reality", "vless-xhttp", "wg", "awg", "vmess-ws", "vmess-apigw" -> Pinned(proto)
                else -> Auto
            }
        }
    }

    /**
     * A picker row: the choice with its full and short labels.
     */
    data class Offering(val choice: TransportChoice, val title: String, val shortTitle: String)
}
