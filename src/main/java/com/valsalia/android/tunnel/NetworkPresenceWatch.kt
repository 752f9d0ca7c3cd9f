/*
 * Keeps the set of networks with road capabilities and tells the caller when the answer to whether
 * any is present changes. open seeds the set from a first reading, registers for events, prunes
 * the seed against a second reading, then marks the watch started and judges once. available and
 * lost change the set and judge again, and every event calls onRoad once the watch is started.
 * Presence is told at once and cancels a pending settle timer; emptiness after presence waits
 * SETTLE_MS, while an empty first judgment tells absence at once. close stops the timer and the
 * registration and is also used when opening fails.
 */
package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.core.logic.InterfaceTable

/**
 * Tells whether any network with road capabilities is present. Presence is
 * told at once; absence only after [SETTLE_MS] without any network.
 */
internal class NetworkPresenceWatch<N : Any> private constructor(
    seed: Collection<N>,
    private val schedule: (Long, () -> Unit) -> AutoCloseable,
    private val onPresence: (Boolean) -> Unit,
    private val onRoad: () -> Unit,
) : NetworkEvents<N> {
    /**
     * A repeated available event finds add returning false, so judge is skipped for it.
     */
    private val networks: LinkedHashSet<N> = LinkedHashSet(seed)

    /** The networks present when the watch was opened. */
    private val firstReading: Set<N> = seed.toSet()

    private var started = false
    private var closed = false
    /**
     * Null until the first tell; tell drops repeats, so onPresence fires only on a change.
     */
    private var told: Boolean? = null
    private var settling: AutoCloseable? = null
    private var registration: AutoCloseable? = null

    override fun available(network: N) {
        if (networks.add(network)) judge()
        road()
    }

    override fun validated(
        network: N,
        validated: Boolean,
    ) {
        road()
    }

    override fun linked(
        network: N,
        links: InterfaceTable,
    ) {
        road()
    }

    private fun road() {
        if (started.not() || closed) return
        onRoad()
    }

    override fun lost(network: N) {
        if (networks.remove(network)) judge()
        road()
    }

    private fun judge() {
        if (started.not() || closed) return
        if (networks.isNotEmpty()) {
            settling?.close()
            settling = null
            tell(present = true)
            return
        }
        when (told) {
            null -> tell(present = false)
            // Only one timer runs, so a second empty judgment while it is pending does not restart
            // it, and the wait counts from the first emptiness.
            true -> if (settling == null) settling = schedule(SETTLE_MS) { settled() }
            false -> Unit
        }
    }

    private fun settled() {
        settling = null
        // A network that came back before the timer fired cancels the absence, and a closed watch
        // stays silent.
        if (closed || networks.isNotEmpty()) return
        tell(present = false)
    }

    /** Drops the first-read networks that are gone by a second reading. */
    private fun readAgain(now: Set<N>) {
        // Catches networks lost between the first reading and registration. For example, a seed of
        // {a, b} read again as {b, c} removes a, and c is not added here.
        networks.removeAll(firstReading - now)
    }

    private fun tell(present: Boolean) {
        if (told == present) return
        told = present
        onPresence(present)
    }

    fun close() {
        closed = true
        settling?.close()
        settling = null
        registration?.close()
        registration = null
    }

    internal companion object {
        /** How long no network must be present before absence is told. */
        const val SETTLE_MS: Long = 1500L

        /** Opens a watch, or returns null when networks cannot be watched. */
        fun <N : Any> open(
            sdkInt: Int,
            calls: NetworkCalls<N>,
            schedule: (Long, () -> Unit) -> AutoCloseable,
            onRoad: () -> Unit = {},
            onPresence: (Boolean) -> Unit,
        ): NetworkPresenceWatch<N>? {
            val capabilities = UnderlyingNetworkWatch.roadCapabilities(sdkInt)
            var watch: NetworkPresenceWatch<N>? = null
            return try {
                watch =
                    NetworkPresenceWatch(
                        seed = calls.present(capabilities).keys,
                        schedule = schedule,
                        onPresence = onPresence,
                        onRoad = onRoad,
                    )
                watch.registration =
                    calls.registerAll(capabilities, watch)
                watch.readAgain(calls.present(capabilities).keys)
                // Events that arrive before this point still update the set, but they neither tell
                // presence nor call onRoad.
                watch.started = true
                watch.judge()
                watch
            } catch (e: RuntimeException) {
                // Unregisters if registerAll had already succeeded, and watch stays null if the
                // first reading threw.
                watch?.close()
                Log.w(
                    "ValsaLiaTunnel",
                    "network: whether there is one cannot be watched (${e::class.java.name}); " +
                        "no session says it waits for one",
                )
                null
            }
        }
    }
}
