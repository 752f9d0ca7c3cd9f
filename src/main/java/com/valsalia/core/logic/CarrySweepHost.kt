package com.valsalia.core.logic

/** Where a sweep measures from. */
enum class CarrySweepHost(val rawValue: String) {
    /** Measured by the app. */
    App("app"),

    /** Measured through the fleet tunnel. */
    Tunnel("tunnel");

    /**
     * A live fleet session always wins; the app measures only when it is down.
     */
    companion object {
        /** The tunnel while the fleet session is live, the app otherwise. */
        fun measurer(fleetSessionLive: Boolean): CarrySweepHost =
            if (fleetSessionLive) Tunnel else App
    }
}
