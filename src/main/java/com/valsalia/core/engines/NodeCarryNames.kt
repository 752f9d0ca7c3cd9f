package com.valsalia.core.engines

import com.valsalia.core.models.Server
import com.valsalia.core.sleepUnlessCancelled
import com.valsalia.core.taskIsCancelled

/**
 * Resolves the names a carry run needs, and settles the one address the carry target is dialled at.
 */
object NodeCarryNames {

    data class Prepared(
        /** The names that resolved, each to its address. */
        val names: Map<String, String>,
        /** The address the carry target host resolved to, or null when it did not resolve. */
        val carryTargetIP: String?,
    )

    /**
     * Resolves the names for [servers] through [resolveAll]. When the carry target does not resolve and the
     * bridge is available, waits once and asks again; returns null if the task was cancelled during that wait.
     */
    suspend fun prepare(
        servers: List<Server>,
        bridgeAvailable: Boolean,
        resolveAll: suspend (String, List<Server>) -> Map<String, String>,
        note: (String) -> Unit,
    ): Prepared? {
        val cloudflare = NodeCarryTarget.host

        val speed = NodeCarryTarget.carryTargetURL
        /**
         * Kept as var: a second ask replaces the whole map, so names that resolved only on the
         * first ask are dropped from the result.
         */
        var answered = resolveAll(speed, servers)
        var carryTargetIP = answered[cloudflare]
        if (carryTargetIP == null && bridgeAvailable) {
            // One more ask after a pause before giving up on the carry target.
            note("carry: $cloudflare did not resolve \u2014 asking once more in " +
                "${NodeCarryTarget.nameRetryAfter.inWholeSeconds}s before deciding")
            sleepUnlessCancelled(NodeCarryTarget.nameRetryAfter)
            // The sleep can end early on cancellation; returning null here keeps a cancelled run
            // apart from one where the name simply did not resolve.
            if (taskIsCancelled()) {
                return null
            }
            answered = resolveAll(speed, servers)
            carryTargetIP = answered[cloudflare]
            if (carryTargetIP != null) {
                note("carry: $cloudflare answered on the second ask \u2014 $carryTargetIP; measuring")
            }
        }
        /**
         * Without the bridge there is neither a retry nor this note; the result still carries a
         * null address.
         */
        if (carryTargetIP == null && bridgeAvailable) {
            note("carry: $cloudflare does not resolve on this device \u2014 the AWG carry will read " +
                "ours(\"no name\"); the API, REALITY and VLESS steps run regardless")
        }

        return Prepared(
            names = answered,
            carryTargetIP = carryTargetIP,
        )
    }
}
