package com.valsalia.android.tunnel

import com.valsalia.core.config.PrefixComplement
import com.valsalia.core.config.TunnelRoutes

data class RouteInstall(
    val add: List<Cidr>,
    // Empty below EXCLUDE_ROUTE_API, where the exclusion is folded into add.
    val exclude: List<Cidr>,
) {
    companion object {
        // The first SDK on which the system can exclude a route itself.
        const val EXCLUDE_ROUTE_API = 33

        fun of(routes: TunnelRoutes, sdkInt: Int): RouteInstall? =
            of(routes.included, routes.excluded, sdkInt)

        fun of(included: List<String>, excluded: List<String>, sdkInt: Int): RouteInstall? {
            // A prefix of the add list either parses or the whole install is refused.
            val add = included.map { Cidr.parseV4(it) ?: return null }.forTheSystem()
            // Unlike the add list, an exclusion that fails to parse is dropped and the install
            // still goes ahead.
            val exclude = excluded.mapNotNull { Cidr.parseV4(it) }.forTheSystem()
            if (sdkInt >= EXCLUDE_ROUTE_API) return RouteInstall(add, exclude)

            // Below 33: fold the exclusion into the routes by complementing the complement of the
            // add set together with the keep-outs.
            val fenced = PrefixComplement.complement(PrefixComplement.Family.V4, add.map { it.toString() })
            val veiled = PrefixComplement.complement(PrefixComplement.Family.V4, fenced + exclude.map { it.toString() })
            // A rewritten prefix that fails to parse refuses the whole install.
            val rewritten = veiled.map { Cidr.parseV4(it) ?: return null }.forTheSystem()
            return RouteInstall(rewritten, emptyList())
        }

        /**
         * Unparseable and refused entries are dropped rather than refusing the list; the result is
         * canonical and free of duplicates.
         */
        fun russianForTheSystem(fenced: List<String>): List<String> =
            fenced.mapNotNull { Cidr.parseAsTheFence(it)?.canonical()?.takeUnless { r -> r.refusedByTheSystem }?.toString() }
                .distinct()

        // Canonical prefixes only, without those the system refuses and without duplicates.
        private fun List<Cidr>.forTheSystem(): List<Cidr> =
            map { it.canonical() }.filterNot { it.refusedByTheSystem }.distinct()
    }

    /**
     * Prints only the counts, never the prefixes themselves.
     */
    override fun toString(): String =
        "RouteInstall(add=${add.size}, exclude=${exclude.size})"
}
