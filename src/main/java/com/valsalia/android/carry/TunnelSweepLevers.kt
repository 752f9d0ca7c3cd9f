package com.valsalia.android.carry

/**
 * The operator's levers on the adaptive sweep: restrict the sweep to named
 * legs (`only`) and turn the hour fit off (`noHour`).
 *
 * [onlyNow] maps the `only` read into `null` = open hands.
 */
object TunnelSweepLevers {

    /** The current `only` read; null until something sets it. */
    @Volatile
    var only: (() -> Set<Long>?)? = null

    /** The current `noHour` read; null until something sets it. */
    @Volatile
    var noHour: (() -> Boolean)? = null

    /**
     * What `only` means right now: the lever's set when it answers one;
     * otherwise an empty set when [debug] is on, else null (open hands,
     * sweep all legs).
     */
    fun onlyNow(debug: Boolean = false): Set<Long>? {
        // Read the lever once into a local so the null check and the call see the same lambda even
        // if another thread swaps it.
        val read = only
        val hands = read?.invoke()
        if (hands != null) return hands
        // A missing answer under debug gives an empty set rather than null, so debug never falls
        // back to sweeping all legs.
        return if (debug) emptySet() else null
    }

    /**
     * An unset lever, or one that is not set yet, leaves the hour fit on.
     */
    fun noHourNow(): Boolean = noHour?.invoke() ?: false
}
