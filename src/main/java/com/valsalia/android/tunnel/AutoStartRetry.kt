package com.valsalia.android.tunnel

/**
 * Retries a start that failed because its home node was unreachable: after that start's
 * Error it waits for the next available network, pauses by the next entry of [pausesMs] and
 * redials the home node. When the pauses are spent, or any other state arrives, it gives up.
 *
 * @param watchNetwork arms a watch for the next available network; closing the handle
 *   disarms it. A null handle means nothing can be watched.
 * @param schedule runs the callback after the given pause; closing the handle cancels it.
 * @param dialHome redials the home node by its id, passing whether it was a system start.
 * @param held whether the access is currently held; read just before a non-system redial.
 */
internal class AutoStartRetry(
    private val pausesMs: List<Long> = PAUSES_MS,
    private val watchNetwork: (() -> Unit) -> AutoCloseable?,
    private val schedule: (Long, () -> Unit) -> AutoCloseable?,
    private val dialHome: (String, Boolean) -> Unit,
    private val held: () -> Boolean = { false },
) {
    // The start being watched, if any.
    private var pending: Pending? = null

    /** The watched start's target, readable from other threads. */
    @Volatile
    var pendingTarget: TunnelTarget? = null
        // Only this class writes it; the volatile field lets other threads read it.
        private set

    // Armed means at least one of these is open; stopWaiting closes and clears both.
    private var watch: AutoCloseable? = null
    private var timer: AutoCloseable? = null

    /** True while a retry is armed (watching the network or scheduled). */
    val armed: Boolean get() = watch != null || timer != null

    fun started(serverID: Long, systemStart: Boolean) =
        started(TunnelTarget.Fleet(serverID), systemStart)

    /** Watches a fresh start, dropping whatever was watched before; nothing is armed yet. */
    fun started(target: TunnelTarget, systemStart: Boolean) {
        // Disarming first closes the previous start's watch and timer before its Pending is
        // replaced.
        stopWaiting()
        pending = Pending(target, systemStart)
        pendingTarget = target
    }

    /**
     * A command was sent: a retried one starts watching its target, a non-retried one cancels.
     * A duplicate only starts watching when nothing is watched yet.
     */
    fun commanded(target: TunnelTarget, retried: Boolean, duplicate: Boolean) {
        (target as? TunnelTarget.Fleet)?.let { return commanded(it.id, retried, duplicate) }
        // A retried duplicate never replaces a start already being watched, so its attempt count
        // is kept; a non-retried duplicate changes nothing.
        if (duplicate) { if (retried && pending == null) started(target, false) }
        else if (retried) started(target, systemStart = false)
        else cancel()
    }

    /** The fleet-server form of [commanded]. */
    fun commanded(serverID: Long, retried: Boolean, duplicate: Boolean) {
        if (duplicate) { if (retried && pending == null) started(serverID, false) }
        else if (retried) started(serverID, systemStart = false)
        else cancel()
    }

    /** Stops watching the start and disarms whatever was armed. */
    fun cancel() {
        stopWaiting()
        pending = null
        pendingTarget = null
    }

    /** Marks the watched start as failed because its home node was unreachable. */
    fun onUnreachable(target: TunnelTarget.Home) {
        pending?.let { if (it.target == target) it.unreachable = true }
    }

    /**
     * Every tunnel state. Connected and Disconnected end the watch; an Error arms a network
     * watch only when it follows an unreachable mark for the same target and pauses remain,
     * and cancels otherwise.
     */
    fun onState(state: TunnelState) {
        // With no watched start, every state is ignored.
        val current = pending ?: return
        when (state) {
            is TunnelState.Connected, is TunnelState.Disconnected -> cancel()

            is TunnelState.Connecting -> Unit

            is TunnelState.Error -> {
                val unreachable = current.unreachable
                // The mark answers one Error only.
                current.unreachable = false
                // An Error with no unreachable mark before it, or one for another server, ends the
                // watch.
                if (!unreachable || current.serverID != state.serverID) cancel()
                else if (state.target != current.target) cancel()
                else if (current.attempts >= pausesMs.size) cancel()
                else if (watch == null && timer == null) {
                    // The attempt count at arming time tells a stale callback apart.
                    val observed = current.attempts
                    // A null handle means nothing can be watched, so the retry gives up.
                    watch = watchNetwork { onAvailable(current, observed) }
                            ?: return cancel()
                }
            }
        }
    }

    /** A network became available: schedules the redial after the next pause. */
    private fun onAvailable(p: Pending, attempt: Int) {
        // A callback is stale if the start was replaced, a redial is already scheduled, or the
        // attempt count has moved since arming.
        if (pending !== p || timer != null || p.attempts != attempt) return
        val pause = pausesMs.getOrNull(p.attempts) ?: return cancel()
        timer = schedule(pause) {
            // Cleared first so a later onAvailable for the next attempt can schedule again.
            timer = null
            if (pending !== p) return@schedule
            // Counted before the dial, so the next pause moves on: 2 000 ms first, then 5 000 ms.
            p.attempts++
            watch?.close()
            // The watch ends with this redial; the next unreachable Error arms a fresh one.
            watch = null
            // Only home-node targets are redialled; a fleet target ends the retry here.
            val home = p.target as? TunnelTarget.Home ?: return@schedule cancel()
            // A non-system start is not redialled while the access is held.
            if (!p.systemStart && held()) cancel() else dialHome(home.nodeID, p.systemStart)
        }
    }

    private fun stopWaiting() { watch?.close(); watch = null; timer?.close(); timer = null }

    companion object {
        /** The default pauses before each redial. */
        val PAUSES_MS: List<Long> = listOf(2_000, 5_000, 15_000, 30_000, 60_000)
    }

    /** The watched start: its target, its trigger and its retry state. */
    private class Pending(
        val target: TunnelTarget,
        val systemStart: Boolean,
    ) {
        /**
         * The number of redials fired, which is also the index of the next pause.
         */
        var attempts: Int = 0
        var unreachable: Boolean = false

        val serverID: Long? get() = target.serverID
    }
}
