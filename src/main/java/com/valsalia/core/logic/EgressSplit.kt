package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import com.valsalia.core.models.redacted

/**
 * How list-based routing splits the device's egress: the half that carries
 * Russian sites and the half that carries everything else.
 */
data class EgressSplit(val russia: Half, val elsewhere: Half) {

    /** How a half's traffic leaves: directly, through the tunnel, or via the node. */
    enum class Road { Direct, Vpn, Node }

    data class Half(
        val label: String,
        val road: Road,
        /** Null where no address is known. */
        val place: PublicPlace?,
        val measured: Boolean,
        val line: String,
        val caption: String?,
    ) {
        override fun toString(): String =
            "Half(label=$label, road=$road, place=$place, measured=$measured, line=${line.redacted()}, caption=${caption.redacted()})"

        companion object {
            fun measured(place: PublicPlace, road: Road, label: String) =
                Half(label, road, place, measured = true, line = place.addressLine, caption = place.networkLabel)

            fun own(place: PublicPlace?, label: String): Half =
                if (place == null) Half(label, Road.Direct, null, false, "your own address, not measured yet", null)
                else measured(place, Road.Direct, label)

            fun node(server: Server?, label: String): Half {
                if (server == null) return Half(label, Road.Node, null, false, "", null)
                val host = if (server.viaRelay) null
                    else DoorName.endpointHost(server.endpoint)
                val place = host?.let { PublicPlace(it, server.country, server.countryCode, server.city) }
                // Without a known address the node is named by its place instead.
                if (place != null) return Half(label, Road.Node, place, false, place.addressLine, placeCaption)
                val coords = PublicPlace("", server.country, server.countryCode, server.city)
                val named = listOfNotNull(coords.flag, coords.placeDescription)
                val line = if (named.isEmpty()) "via ${server.name}" else named.joinToString(" ")
                return Half(label, Road.Node, null, false, line, placeCaption)
            }

            private const val placeCaption = "the node’s address, not measured"
        }
    }

    companion object {
        const val russiaLabel = "Russian sites"
        const val elsewhereLabel = "Everything else"

        /**
         * Null unless the routing uses the list, the reading has a place, and the
         * reading is tunneled or Russian-only.
         */
        fun build(
            reading: EgressLocator.Reading,
            direct: PublicPlace?,
            routing: RussianRouting,
            node: Server?,
        ): EgressSplit? {
            val place = reading.place ?: return null
            if (!routing.usesList) return null
            if (reading !is EgressLocator.Reading.Tunneled && reading !is EgressLocator.Reading.RussianOnly) return null
            return when (routing) {
                RussianRouting.OnlyRussia -> {
                    // A Russian-only reading left outside the tunnel.
                    val road = if (reading is EgressLocator.Reading.RussianOnly) Road.Direct else Road.Vpn
                    EgressSplit(Half.node(node, russiaLabel), Half.measured(place, road, elsewhereLabel))
                }
                RussianRouting.AllButRussia ->
                    EgressSplit(Half.own(direct, russiaLabel), Half.measured(place, Road.Vpn, elsewhereLabel))
                RussianRouting.Everything -> null
            }
        }
    }
}
