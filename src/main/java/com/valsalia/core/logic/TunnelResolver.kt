package com.valsalia.core.logic

import com.valsalia.core.config.trimmingWhitespaces

/**
 * The resolver the tunnel is configured with, recognised from its addresses.
 */
sealed interface TunnelResolver {
    /** Whether the resolver filters anything. */
    val filters: Boolean
        get() = filtering != null

    /** The resolver's name where it is recognised; `null` names nothing at all. */
    val name: String?
        get() = when (this) {
            Cloudflare -> "Cloudflare"
            CloudflareFamily -> "Cloudflare family"
            AdGuard -> "AdGuard DNS"
            AdGuardFamily -> "AdGuard DNS family"
            Unknown -> null
        }

    /** What it filters and how; null where it filters nothing or is not recognised. */
    val filtering: String?
        get() = when (this) {
            // Cloudflare is named but filters nothing, so `filters` is false for it.
            Cloudflare, Unknown -> null
            CloudflareFamily -> "malware and adult content with 0.0.0.0"
            AdGuard -> "ads and trackers empty"
            AdGuardFamily -> "ads, trackers and adult content empty"
        }

    /** One readable line: the name, and what it answers where it filters. */
    val caption: String
        get() {
            // These are copied into locals because custom getters can't be smart cast to non-null.
            val name = name
            val filtering = filtering
            if (name != null && filtering != null) {
                // For example, "AdGuard DNS is configured — it answers ads and trackers empty".
                return "$name is configured — it answers $filtering"
            }
            // A recognised non-filtering resolver reads as its bare name, such as "Cloudflare".
            // Unknown reads as "".
            return name ?: ""
        }

    /** Cloudflare's resolver proper. */
    data object Cloudflare : TunnelResolver

    /** Cloudflare for Families. */
    data object CloudflareFamily : TunnelResolver

    /** AdGuard DNS proper — ads and trackers emptied. */
    data object AdGuard : TunnelResolver

    /** AdGuard DNS with family protection as well. */
    data object AdGuardFamily : TunnelResolver

    /** An address that is not recognised, or a mix of resolvers. */
    data object Unknown : TunnelResolver

    /**
     * Recognition is by address because an address is what was actually given.
     */
    companion object {
        /** Several addresses of one deployment are the same resolver and are reported once. On a
         *  mixed or unrecognised list there is no single resolver to name. */
        fun of(addresses: List<String>): TunnelResolver {
            val found = addresses.map { it.trimmingWhitespaces() }.filter { it.isNotEmpty() }.map(::known)
            // An empty list, or any single unrecognised address, gives Unknown even if the rest
            // agree.
            if (found.isEmpty() || found.any { it == null }) return Unknown
            return found.distinct().singleOrNull() ?: Unknown
        }

        /**
         * Matching is by exact string, so any address not listed here is null.
         */
        private fun known(address: String): TunnelResolver? = when (address) {
            "1.1.1.1" -> Cloudflare
            "1.1.1.3", "1.0.0.3" -> CloudflareFamily
            "94.140.14.14", "94.140.15.15" -> AdGuard
            "94.140.14.15", "94.140.15.16" -> AdGuardFamily
            else -> null
        }
    }
}
