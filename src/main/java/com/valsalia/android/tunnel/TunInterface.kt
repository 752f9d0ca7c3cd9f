package com.valsalia.android.tunnel

import android.os.Build

/**
 * How a device's interface gets laid around a [TunnelPlan]. The plan decides
 * what goes into the interface; this is the one place that turns it into
 * builder calls on a [TunBuilder].
 *
 * [make] never touches an interface itself: the caller hands its establish
 * call in, so one log line is written on every path — up, a null from a
 * builder that refused, and a throw while laying or establishing.
 */
object TunInterface {

    const val OUTCOME_UP = "up"
    const val OUTCOME_REFUSED = "refused"
    const val OUTCOME_THREW = "threw"
    const val OUTCOME_LAY_THREW = "lay_threw"

    /**
     * Lays [plan] onto [b] and brings the interface up through [establish].
     * The log line is written whatever happens, with the time spent in
     * [establish] and how it ended; a throw is passed on after logging.
     */
    fun <T> make(plan: TunnelPlan, sdkInt: Int, packageName: String, b: TunBuilder,
                 clock: () -> Long, log: (String) -> Unit, establish: () -> T?): T? {
        // Starts as lay_threw so a throw from lay is logged that way, with establish_ms still 0.
        var outcome = OUTCOME_LAY_THREW
        var establishMs = 0L
        try {
            lay(plan, sdkInt, packageName, b)
            // Moved on only once lay has returned, so from here a throw can only come from
            // establish.
            outcome = OUTCOME_THREW
            val started = clock()
            try {
                val fd = establish()
                outcome = if (fd != null) OUTCOME_UP else OUTCOME_REFUSED
                return fd
            } finally {
                // Runs before the outer finally, so the log line carries the time spent even when
                // establish throws.
                establishMs = clock() - started
            }
        } finally {
            // Also runs on the early return of fd, after the inner finally has already set
            // establishMs.
            log(logLine(plan, establishMs, outcome))
        }
    }

    /** The single line describing what was laid and how establishing ended. */
    fun logLine(plan: TunnelPlan, establishMs: Long, outcome: String): String =
        "interface: routes add=${plan.routes.add.size} exclude=${plan.routes.exclude.size}" +
            " russian=${plan.russianRouting.rawValue} prefixes=${plan.russianPrefixCount}" +
            " ipv6=${ if (plan.ipv6Direct) "direct" else "blocked" }" +
            " establish_ms=$establishMs $outcome"

    fun lay(plan: TunnelPlan, sdkInt: Int, packageName: String, b: TunBuilder) {
        b.setSession("ValsaLia")
        // The MTU comes from the plan.
        b.setMtu(plan.mtu)
        b.addAddress(plan.address, plan.prefixLength)
        plan.routes.add.forEach { b.addRoute(it.address, it.prefixLength) }
        // Excluded routes are only laid from API 33 on.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 the exclude list is dropped here, yet logLine still reports its size.
            plan.routes.exclude.forEach { b.excludeRoute(it.address, it.prefixLength) }
        }
        plan.dns.forEach { b.addDnsServer(it) }
        // IPv6 is let through directly only when the plan asks for it.
        if (plan.ipv6Direct) b.allowIPv6()
        // The client's own traffic must run direct, or the client tunnels
        // itself.
        b.addDisallowedApplication(packageName)
        // Below API 29 no metered flag is set at all.
        if (sdkInt >= Build.VERSION_CODES.Q) b.setMetered(false)
    }
}
