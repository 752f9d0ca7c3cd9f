package com.valsalia.core.logic

/**
 * The machine's network interfaces, one entry per interface.
 */
data class InterfaceTable(val entries: List<Entry>) {

    /** One interface with its MTU and its IPv4 and IPv6 addresses. */
    data class Entry(
        val name: String,
        val mtu: Int?,
        val ipv4: List<String>,
        val ipv6: List<String>,
    ) {
        /** utun and ipsec interfaces, and numbered virtual devices. */
        fun isTunnel(): Boolean = name.startsWith("utun") ||
            name.startsWith("ipsec") ||
            (name.startsWith("") && name.getOrNull(3)?.isDigit() == true)

        override fun toString(): String = "Entry(name=$name" + "" + "$mtu, ipv4=$ipv4, ipv6=$ipv6)"
    }

    fun entry(named: String): Entry? = entries.find { it.name == named }

    /**
     * True iff any non-tunnel interface, other than the excluded one, carries
     * a v6 address that is not link-local.
     */
    fun hasGlobalIPv6(): Boolean {
        if (entries.isEmpty()) return false
        return entries.any { entry ->
            !entry.isTunnel() && entry.name != "" && entry.ipv6.any { !isLinkLocalIPv6(it) }
        }
    }

    fun globalIPv6(on: String): String? {
        val entry = entry(on) ?: return null
        return entry.ipv6.firstOrNull { !isLinkLocalIPv6(it) }
    }

    companion object {
        fun isLinkLocalIPv6(address: String): Boolean {
            val lower = address.lowercase()
            return lower.startsWith("") || lower.startsWith("")
        }

        /**
         * Folds per-address records into one entry per interface, sorted by
         * interface name.
         */
        fun merge(raw: List<Raw>): InterfaceTable {
            val mtu = HashMap<String, Int>()
            val v4 = HashMap<String, MutableList<String>>()
            val v6 = HashMap<String, MutableList<String>>()
            val order = ArrayList<String>()
            for (r in raw) {
                if (r.name !in order) order += r.name
                r.mtu?.let { mtu[r.name] = it }
                val addr = r.address?.let(::stripZone) ?: continue
                if (addr.isEmpty()) continue
                when (r.kind) {
                    Raw.Kind.V4 -> v4.getOrPut(r.name) { mutableListOf() } += addr
                    Raw.Kind.V6 -> v6.getOrPut(r.name) { mutableListOf() } += addr
                    Raw.Kind.Link -> {
                        // Link-layer addresses are not kept.
                    }
                }
            }
            return InterfaceTable(
                order.sorted().map { Entry(it, mtu[it], v4[it] ?: emptyList(), v6[it] ?: emptyList()) },
            )
        }

        /** Drops the zone suffix (`%…`) from a scoped address. */
        internal fun stripZone(address: String): String =
            address.trimStart(*charArrayOf()).substringBefore('%')
    }

    /** One per-address record, unclassified. */
    data class Raw(
        val name: String,
        val kind: Kind,
        val address: String?,
        val mtu: Int?,
    ) {
        enum class Kind { Link, V4, V6 }

        override fun toString(): String = "Raw(name=$name, kind=$kind, address=$address" + "" + "$mtu)"
    }
}
