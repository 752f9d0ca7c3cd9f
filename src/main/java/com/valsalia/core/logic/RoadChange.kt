package com.valsalia.core.logic

import com.valsalia.core.client.NetworkFingerprint
import com.valsalia.core.config.PrefixComplement

/**
 * What has happened to the road the tunnel goes over. One quiet line:
 * the network changed, from what to what.
 */
enum class RoadChange(val rawValue: String) {
    /** Two readings leave both the road and everything beside it unchanged. */
    None("none"),
    /** Beside the road: a second interface, more addresses, a gateway, the price of the road. */
    Minor("minor"),
    /** The road itself: down, or switched to another one. */
    Major("major"),
    ;

    /** One network interface: its name (`en0`), its kernel index, its kind. */
    data class Interface(val name: String, val index: Int, val type: String)

    /** Road path status, local interfaces, their addresses, price and gateways. */
    data class Reading(
        val satisfied: Boolean,
        val interfaces: List<Interface>,
        val addresses: Map<String, List<String>>,
        val isExpensive: Boolean,
        val gateways: List<String>,
    )

    /** What one reading says of its own moment, for the status line. */
    data class Note(
        val change: RoadChange,
        val isSeed: Boolean,
        val adopted: Boolean,
        val reading: Reading,
        val previous: Reading?,
    )

    /**
     * Remembers the last reading so each one can be told from the one before it.
     * The first adopted reading is the seed and never diffs.
     */
    class Watch {
        private var last: Reading? = null
        private val lock = Any()

        fun note(reading: Reading): Note {
            synchronized(lock) {
                val before = last
                // A satisfied reading whose interfaces are all tunnels or loopback is not adopted,
                // so `last` keeps the previous road and nothing is reported. An unsatisfied
                // reading is still adopted, because it means the road is down.
                if (!namesARoad(reading)) {
                    return Note(
                        change = None,
                        isSeed = false,
                        adopted = false,
                        reading = reading,
                        previous = before
                    )
                }
                last = reading
                // The first adopted reading has nothing to diff against, so it is reported as None
                // and marked as the seed.
                val change = if (before == null) None else RoadChange.between(before, reading)
                return Note(
                    change = change,
                    isSeed = before == null,
                    adopted = true,
                    reading = reading,
                    previous = before
                )
            }
        }

        /** Notes the reading, then describes the last adopted one (or this one if none was adopted). */
        fun describe(r: Reading): Description {
            note(r)
            // If the reading just noted was not adopted, this describes the earlier adopted one.
            // `r` is used only when nothing has ever been adopted.
            val current = synchronized(lock) { last ?: r }
            return Description(majorKey(current), roadKey(current), minorKey(current))
        }

        data class Description(val road: String, val addressing: String, val interfaces: String)
    }

    companion object {
        /**
         * `utun` interfaces are tunnels, so they never count as the road, even when listed first.
         */
        internal fun isNoRoad(i: Interface): Boolean =
            i.name.startsWith("utun") || i.type == "other" || i.type == "loopback"

        /** The first physical interface, ignoring VPN tunnels and loopback. */
        internal fun physicalRoad(r: Reading): Interface? = r.interfaces.firstOrNull { !isNoRoad(it) }

        /** The interface this device sends its traffic on, ignoring the tunnel. */
        fun road(r: Reading): Interface? = if (r.satisfied) physicalRoad(r) else null

        /** Which kind of road the reading carries: wifi, wired, cellular or other. */
        fun networkType(r: Reading?): String = when (r?.let { road(it)?.type }) {
            "wifi" -> "wifi"
            "wiredEthernet" -> "wired"
            "cellular" -> "cellular"
            else -> "other"
        }

        fun between(old: Reading, new: Reading): RoadChange {
            // The major check runs first. `majorKey` embeds `roadKey`, so a changed address on the
            // road is Major even though `minorKey` would also differ.
            if (majorKey(old) != majorKey(new)) return Major
            if (minorKey(old) != minorKey(new)) return Minor
            return None
        }

        internal fun majorKey(r: Reading): String =
            if (r.satisfied) "up ${roadKey(r)}" else "down"

        internal fun roadKey(r: Reading): String {
            val i = physicalRoad(r) ?: return "none"
            val keys = addressKeys(r.addresses[i.name] ?: emptyList())
            val v4 = keys.any { !it.startsWith("v6 ") }
            val v6 = keys.any { it.startsWith("v6 ") }
            return "${i.name}#${i.index} v4=${if (v4) 1 else 0} v6=${if (v6) 1 else 0} [${keys.joinToString(",")}]"
        }

        internal fun minorKey(r: Reading): String {
            // Sorting makes the key independent of interface order. `roadKey` still depends on
            // order, because it takes the first physical interface.
            val interfaces = r.interfaces.filter { !isNoRoad(it) }.map {
                "${it.name}#${it.index}:${it.type}=[${addressKeys(r.addresses[it.name] ?: emptyList()).joinToString(",")}]"
            }.sorted().joinToString(";")
            // Loopback gateways are dropped and duplicates merged, so repeats or reordering give
            // no Minor change.
            val gateways = r.gateways.filter { !isLoopback(it) }.toSet().sorted().joinToString(",")
            return "$interfaces gw=$gateways expensive=${if (r.isExpensive) 1 else 0}"
        }

        internal fun addressKeys(addresses: List<String>): List<String> {
            val keys = mutableSetOf<String>()
            for (host in addresses) {
                // This drops any `%zone` suffix before parsing, so "fe80::1%en0" parses as
                // "fe80::1".
                val literal = host.split('%').firstOrNull { it.isNotEmpty() } ?: host
                val v4 = PrefixComplement.addressBytes(literal, PrefixComplement.Family.V4)
                if (v4 != null) {
                    if (!isLinkLocalV4(v4) && !isLoopbackV4(v4)) keys.add(literal)
                    continue
                }
                val v6 = PrefixComplement.addressBytes(literal, PrefixComplement.Family.V6)
                if (v6 != null) {
                    if (!isLinkLocalV6(v6) && !isLoopbackV6(v6)) {
                        // IPv6 is keyed by its /64 prefix, so rotating host parts do not count as
                        // a change. For example, 2001:db8:1:2::a and 2001:db8:1:2::b both give "v6
                        // 20010db800010002/64".
                        keys.add("v6 ${v6.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }}/64")
                    }
                }
            }
            // The set removes duplicates and sorting removes ordering, so the same addresses in
            // any order give the same keys.
            return keys.sorted()
        }

        private fun isLinkLocalV4(b: ByteArray): Boolean =
            (b[0].toInt() and 0xff) == 169 && (b[1].toInt() and 0xff) == 254
        private fun isLoopbackV4(b: ByteArray): Boolean =
            (b[0].toInt() and 0xff) == 127
        /**
         * This matches fe80::/10: the first byte is 0xfe and the top two bits of the second byte
         * are 10.
         */
        private fun isLinkLocalV6(b: ByteArray): Boolean =
            (b[0].toInt() and 0xff) == 0xfe && (b[1].toInt() and 0xc0) == 0x80
        private fun isLoopbackV6(b: ByteArray): Boolean {
            // This matches only ::1, which is fifteen zero bytes followed by 1.
            for (i in 0..14) if (b[i].toInt() != 0) return false
            return b[15].toInt() == 1
        }

        internal fun isLoopback(host: String): Boolean =
            host.startsWith("127.") || host == "::1"

        /** An unusable report names no road to lose, and so changes nothing. */
        internal fun namesARoad(r: Reading): Boolean = !r.satisfied || physicalRoad(r) != null

        /**
         * The status line for a reading that means something: the seed line when the
         * seed was adopted; `network: <change> · <from> → <to>` for a change that moved
         * something, a minor one closing with `· beside the road`, a major one whose
         * words did not change closing with `· another address`. Null otherwise.
         */
        fun line(note: Note): String? {
            if (note.isSeed) {
                return if (note.adopted) "network: seed · ${words(note.reading)}" else null
            }
            val previous = note.previous ?: return null
            val change = note.change
            if (change == RoadChange.None) return null
            val from = words(previous)
            val to = words(note.reading)
            var line = "network: ${change.rawValue} · $from → $to"
            if (change == RoadChange.Minor) return "$line · beside the road"
            // A Major change with identical words means the same interface and address families,
            // but different addresses or prefixes.
            if (from == to) return "$line · another address"
            return line
        }

        fun fingerprint(r: Reading): String {
            val i = road(r)
            return NetworkFingerprint.of(
                i != null,
                i?.type == "wiredEthernet",
                i?.type == "wifi",
                i?.type == "cellular",
            )
        }

        fun words(r: Reading): String {
            val i = road(r) ?: return "no road"
            val keys = addressKeys(r.addresses[i.name] ?: emptyList())
            val v4 = keys.any { !it.startsWith("v6 ") }
            val v6 = keys.any { it.startsWith("v6 ") }
            val addressing = listOfNotNull(
                if (v4) "v4" else null,
                if (v6) "v6" else null,
            ).joinToString("+")
            return "${i.name} ${i.type}${if (addressing.isEmpty()) "" else " $addressing"}"
        }
    }
}
