package com.valsalia.android.tunnel

import android.os.RemoteException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Questions to the tunnel side, each sent under a fresh number so the answer
 * can be matched back to the caller that asked it.
 *
 * Nothing here is answered with silence: every question carries a timeout,
 * and [down], [gone] and [close] resolve the questions they cut off with a
 * reason instead of leaving them waiting.
 */
class TunnelAsks(private val timeoutMs: Long) {

    /**
     * The tunnel side. [send] throws when the peer is already gone.
     */
    fun interface Sender {
        @Throws(RemoteException::class)
        fun send(what: Int, id: Int, arg: Int)
    }

    private sealed class Link {
        data object Waiting : Link()
        class Up(val sender: Sender) : Link()
        data object Gone : Link()
        /**
         * Closed is terminal: every other transition returns early once it is set, while Gone can
         * still be left again by up.
         */
        data object Closed : Link()
    }

    private class Ask(
        val answer: CompletableDeferred<TunnelReply>,
        var sent: Boolean = false,
    )

    private val lock = Any()
    private var lastID = 0
    private val pending = HashMap<Int, Ask>()
    private val link = MutableStateFlow<Link>(Link.Waiting)

    /** The tunnel is connected; questions may go. */
    fun up(to: Sender) {
        synchronized(lock) { if (link.value == Link.Closed) return; link.value = Link.Up(to) }
    }

    /** The tunnel went away but the controller lives on: reconnect may follow. */
    fun down() {
        val gone = synchronized(lock) {
            if (link.value == Link.Closed) return
            link.value = Link.Waiting
            // Questions already sent went down with the link and fail now;
            // the unsent ones keep waiting for the link to come back.
            pending.filterValues { it.sent }.keys.map { pending.remove(it)!! }
        }
        gone.forEach { it.answer.complete(GONE) }
    }

    /** The link is gone for good; stop, don't wait. */
    fun gone() {
        val open = synchronized(lock) {
            if (link.value == Link.Closed) return
            link.value = Link.Gone
            // Unlike down, unsent questions fail here too, since no link is expected to come back.
            pending.values.toList().also { pending.clear() }
        }
        open.forEach { it.answer.complete(GONE) }
    }

    /**
     * Receipt of an answer from the tunnel side. Returns whether a caller was
     * waiting for it.
     */
    fun answered(reply: TunnelReply): Boolean {
        val ask = synchronized(lock) {
            if (link.value == Link.Closed) return false
            pending.remove(reply.id)
        } ?: return false
        return ask.answer.complete(reply)
    }

    /**
     * The counters from the tunnel side, or why there are none.
     */
    suspend fun counters(): CountersAnswer = when (val o = ask(TunnelMessenger.MSG_COUNTERS, 0)) {
        is Outcome.Answered -> o.reply.counters()
        is Outcome.Not -> CountersAnswer.Unavailable(o.why)
    }

    /** The caller is going away; everything open resolves as closed. */
    fun close() {
        val open = synchronized(lock) {
            link.value = Link.Closed
            // Set unconditionally, even after gone, and every open question resolves as Closed
            // rather than NoTunnel.
            pending.values.toList().also { pending.clear() }
        }
        open.forEach { it.answer.complete(CLOSED) }
    }

    private suspend fun ask(what: Int, arg: Int): Outcome {
        val ask = Ask(CompletableDeferred())
        val id = synchronized(lock) {
            if (link.value == Link.Closed) return Outcome.Not(Unanswered.Closed)
            // Registered before the link is known, so down leaves it waiting while sent is still
            // false, and gone or close resolve it.
            nextID().also { pending[it] = ask }
        }
        try {
            // The timeout covers waiting for the link too.
            return withTimeoutOrNull(timeoutMs) {
                // Suspends while the link is Waiting, for example between down and the next up.
                val sender = when (val l = link.first { it != Link.Waiting }) {
                    is Link.Up -> l.sender
                    Link.Gone -> return@withTimeoutOrNull Outcome.Not(Unanswered.NoTunnel)
                    else -> return@withTimeoutOrNull Outcome.Not(Unanswered.Closed)
                }
                // Once marked sent, a dropped link fails this question instead
                // of leaving it waiting for a reconnect.
                synchronized(lock) { ask.sent = true }
                // A send that throws means the tunnel is already gone.
                val sent = try {
                    sender.send(what, id, arg)
                    true
                } catch (e: Exception) {
                    false
                }
                if (!sent) return@withTimeoutOrNull Outcome.Not(Unanswered.NoTunnel)
                // Completed by answered, or by a marker from down, gone or close.
                val reply = ask.answer.await()
                when {
                    // Markers are compared by identity, so a real reply with the same fields is
                    // still passed on as an answer.
                    reply === CLOSED -> Outcome.Not(Unanswered.Closed)
                    reply === GONE -> Outcome.Not(Unanswered.NoTunnel)
                    else -> Outcome.Answered(reply)
                }
            } ?: Outcome.Not(Unanswered.TimedOut)
        } finally {
            // Runs on every exit, timeout and cancellation included, so a late answer finds no
            // entry and answered returns false.
            synchronized(lock) { pending.remove(id) }
        }
    }

    private fun nextID(): Int {
        // Wraps from Int.MAX_VALUE to 1 instead of overflowing, so an id is never 0 or negative.
        lastID = if (lastID == Int.MAX_VALUE) 1 else lastID + 1
        return lastID
    }

    private sealed class Outcome {
        class Answered(val reply: TunnelReply) : Outcome()
        class Not(val why: Unanswered) : Outcome()
    }

    private companion object {
        const val NO_ANSWER = 0

        // Markers completed into cut-off questions; told apart by identity.
        private val CLOSED = TunnelReply(0, NO_ANSWER, 0)
        private val GONE = TunnelReply(0, NO_ANSWER, 0)
    }
}
