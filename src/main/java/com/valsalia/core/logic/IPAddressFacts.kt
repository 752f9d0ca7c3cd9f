package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.Server
import com.valsalia.core.models.redacted

/**
 * The address facts to display: either one [Single] reading, or one [Half]
 * per traffic half when the traffic is split.
 */
data class IPAddressFacts(
    val body: Body,
    /** Whether a probe is still in progress. */
    val isChecking: Boolean,
) {

    /** One traffic half: its label, its tone, and the place it goes out from. */
    data class Half(
        val label: String,
        val tone: Tone,
        val flag: String?,
        val place: String,
        val detail: String?,
    ) {
        /** The place and detail are redacted so addresses stay out of logs. */
        override fun toString(): String =
            "Half(label=$label, tone=$tone, flag=$flag, place=${redacted(place)}, detail=${redacted(detail)})"
    }

    sealed interface Body {
        /**
         * Qualified because a bare Single here would name this Body.Single itself.
         */
        data class Single(val single: IPAddressFacts.Single) : Body
        data class Halves(val halves: List<Half>) : Body
    }

    /** Tone of the state word. */
    enum class Tone { Neutral, Own, Vpn, Bad }

    /** A single reading: the place, its state word and the address. */
    data class Single(
        val flag: String?,
        val place: String,
        val tone: Tone,
        /** The state word, if there is one. */
        val state: String?,
        /** The address behind [place], if known. */
        val address: String?,
        /** An extra line under the state, if any. */
        val note: String?,
    ) {
        /** See [Half]: the place, state and address stay out of logs. */
        override fun toString(): String =
            "Single(flag=$flag, place=${redacted(place)}, tone=$tone, state=${redacted(state)}, address=${redacted(address)}, note=$note)"
    }

    /** The routing of a running tunnel and the node it goes through. */
    data class TunnelUp(
        val routing: RussianRouting,
        val node: Server?,
    ) {
        /**
         * Prints only the node's name, not the whole Server.
         */
        override fun toString(): String = "TunnelUp(routing=$routing, node=${node?.name})"
    }

    companion object {

        /**
         * Shared by the node reading and the Tunneled state, so both read the same.
         */
        private const val THROUGH_THE_VPN = "Through the VPN"

        /**
         * When a split is given the reading is ignored and two halves are shown, Russia first.
         */
        fun build(reading: EgressLocator.Reading, split: EgressSplit?, isProbing: Boolean): IPAddressFacts =
            if (split != null) {
                // Russia half first, then everything else.
                IPAddressFacts(
                    Body.Halves(listOf(half(split.russia), half(split.elsewhere))),
                    isProbing,
                )
            } else {
                IPAddressFacts(Body.Single(single(reading)), isProbing)
            }

        /**
         * The facts for a probe taken off the tunnel: only a direct or an
         * unreachable reading is kept, and the tunnel's routing decides which
         * half goes out from the user's own address.
         */
        fun offTunnel(
            reading: EgressLocator.Reading,
            isProbing: Boolean,
            tunnel: TunnelUp?,
        ): IPAddressFacts {
            // Shadows the parameter, so a tunneled reading taken off the tunnel becomes Unknown
            // and is never shown as going through the VPN.
            val reading = offTunnelReading(reading)
            // Without a tunnel there is no split to show.
            if (tunnel == null) return build(reading, null, isProbing)
            // Taken from the filtered reading, so the user's own place only comes from a direct or
            // unreachable reading.
            val place = reading.place
            // With Everything the reading is not shown at all: the node alone appears, in the
            // Neutral tone rather than Vpn.
            return when (tunnel.routing) {
                // Everything goes through the node.
                RussianRouting.Everything ->
                    IPAddressFacts(Body.Single(nodeSingle(EgressSplit.Half.node(tunnel.node, "Everything else"))), isProbing)
                // Russian sites go out directly, everything else through the node.
                RussianRouting.AllButRussia ->
                    build(reading, EgressSplit(EgressSplit.Half.own(place, "Russian sites"), EgressSplit.Half.node(tunnel.node, "Everything else")), isProbing)
                // Russian sites go through the node, everything else directly.
                RussianRouting.OnlyRussia ->
                    build(reading, EgressSplit(EgressSplit.Half.node(tunnel.node, "Russian sites"), EgressSplit.Half.own(place, "Everything else")), isProbing)
            }
        }

        /** Keeps a direct or unreachable reading; anything else becomes
         *  [EgressLocator.Reading.Unknown]. */
        internal fun offTunnelReading(reading: EgressLocator.Reading): EgressLocator.Reading =
            if (reading is EgressLocator.Reading.Direct ||
                reading == EgressLocator.Reading.Unreachable
            ) reading else EgressLocator.Reading.Unknown

        /** A node half shown as a single reading; without a place it falls
         *  back to the half's own line. */
        private fun nodeSingle(h: EgressSplit.Half): Single = Single(
            flag = h.place?.flag,
            place = h.place?.placeDescription ?: h.place?.ip ?: h.line,
            tone = Tone.Neutral,
            state = THROUGH_THE_VPN,
            address = h.place?.ip,
            note = h.caption,
        )

        /** A single reading, with its state word chosen by the reading's kind. */
        private fun single(reading: EgressLocator.Reading): Single {
            // Without a place only the headline can be shown.
            val place = reading.place ?: return Single(
                null, reading.headline,
                if (reading is EgressLocator.Reading.SilentThroughTunnel) Tone.Bad
                else Tone.Neutral,
                null, null, null,
            )
            // Only the Leaking and RussianOnly branches set a note; every other kind leaves it
            // null.
            var note: String? = null
            // The when has no else branch, so adding a Reading kind without a branch here fails to
            // compile.
            val (tone, state) = when (reading) {
                is EgressLocator.Reading.Direct -> Tone.Own to with("Your real address", place.asName)
                is EgressLocator.Reading.Tunneled -> Tone.Vpn to with(THROUGH_THE_VPN, place.asName)
                is EgressLocator.Reading.Leaking -> {
                    note = "The VPN is on, but the address did not change"
                    Tone.Bad to "Leaking · your real address"
                }
                is EgressLocator.Reading.RussianOnly -> {
                    // A RussianOnly reading keeps its headline as the note and still reads as the
                    // user's own address.
                    note = reading.headline
                    Tone.Own to with("Your real address", place.asName)
                }
                is EgressLocator.Reading.NotCarried -> Tone.Neutral to "Unchanged · this node is not a way out"
                is EgressLocator.Reading.SameAddress ->
                    Tone.Neutral to "Unchanged · this node shares your network"
                // These kinds reach here only with a place, and show the reading's own state word.
                EgressLocator.Reading.Unknown,
                EgressLocator.Reading.Unreachable,
                EgressLocator.Reading.SilentThroughTunnel -> Tone.Neutral to reading.state
            }
            // The description is preferred and the address is the fallback, so the address can
            // appear both as the place and as the address.
            return Single(place.flag, place.placeDescription ?: place.ip, tone, state, place.ip, note)
        }

        /** One half of a split: its label with the way it goes out, and its place. */
        private fun half(h: EgressSplit.Half): Half {
            // Vpn and Node read alike; a new Road kind must be added here before this compiles.
            val (verb, tone) = when (h.road) {
                EgressSplit.Road.Direct -> "your real address" to Tone.Own
                EgressSplit.Road.Vpn, EgressSplit.Road.Node -> "through the VPN" to Tone.Vpn
            }
            // For example, "Russian sites" on the Direct road gives "Russian sites · your real
            // address".
            val line = "${h.label} · $verb"
            // Without a place the half shows its line with no flag, and its caption as the detail.
            val place = h.place ?: return Half(line, tone, null, h.line, h.caption)
            // A measured half shows its network name and address; otherwise its caption.
            return Half(
                line, tone,
                place.flag,
                place.placeDescription ?: place.ip,
                if (h.measured) listOfNotNull(place.asName, place.ip).filter { it.isNotEmpty() }.joinToString(" · ")
                else h.caption,
            )
        }

        /**
         * For example, ("Your real address", "Net") gives "Your real address · Net", while a null
         * or empty name gives the subject alone.
         */
        private fun with(subject: String, network: String?): String =
            // Only append a non-empty network name.
            if (network.isNullOrEmpty()) subject else "$subject · $network"
    }
}
