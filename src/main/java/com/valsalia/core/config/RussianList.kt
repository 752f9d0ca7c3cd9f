package com.valsalia.core.config

/**
 * Pure readers that combine the fetched split routes into the applied Direct set.
 */
object RussianList {
    /** All fetched prefixes: services followed by carriers. Empty when there are no groups. */
    fun union(from: SplitRoutes.Groups?): List<String> =
        if (from == null) emptyList() else from.services + from.carriers

    /**
     * The prefixes actually applied to the Direct (bypass) set: the union passed through
     * [AllowedIPs.sanitizedBypass].
     */
    fun applied(from: SplitRoutes.Groups?): List<String> = AllowedIPs.sanitizedBypass(union(from))

    /** Convenience: read the store and [union] its groups. Empty without a store or saved routes. */
    fun union(at: SplitRoutesStore?): List<String> = union(at?.load()?.groups)
}
