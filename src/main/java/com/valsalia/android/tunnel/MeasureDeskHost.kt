package com.valsalia.android.tunnel

import android.os.Binder
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Serves measurement questions sent over a [Messenger]: [desk] rules on each one on the intake thread, admitted
 * measurements run on the worker pool, and every answer goes back to the asker's replyTo.
 */
internal class MeasureDeskHost(taps: MeasureTaps, dialer: TunnelDialer?, private val intake: ExecutorService = newIntake(), private val workers: ExecutorService = newWorkers(), private val clock: ScheduledExecutorService = newClock()) : AutoCloseable {

    val desk = MeasureDesk(taps = taps, dialer = dialer, now = SystemClock::elapsedRealtime, later = ::later)

    /**
     * running is guarded by watchLock.
     */
    private class Watch(val recipient: IBinder.DeathRecipient) { var running = 0 }

    private val watchLock = Any()
    private val watched = HashMap<IBinder, Watch>()

    /** Runs [block] on the clock thread after [delayMs]; closing the result cancels it. */
    private fun later(delayMs: Long, block: () -> Unit): AutoCloseable {
        // Once the clock is shut down, the watchdog is never armed and the handle does nothing.
        val armed = try { clock.schedule({ guarded("a watchdog") { block() } }, delayMs, TimeUnit.MILLISECONDS) } catch (_: RejectedExecutionException) { return AutoCloseable {} }
        return AutoCloseable { armed.cancel(false) }
    }

    /**
     * Takes [msg] if it is a measurement message and answers it later on the intake thread. A message without a
     * replyTo is taken but cannot be answered; a question that does not read is refused with BadQuestion.
     */
    fun onMessage(msg: Message): Boolean {
        val what = msg.what
        if (what !in MESSAGES) return false
        // Returning true still claims the message, so no other handler acts on it.
        val replyTo = msg.replyTo ?: return true
        val id = msg.arg1
        // The replyTo binder is the asker's identity: cancelling, watching and wiping are all
        // keyed on it.
        val asker = replyTo.binder
        // 13 calls off a measurement and carries no question.
        val question = if (what == TunnelMessenger.MSG_MEASURE_CANCEL) null
        else TunnelMessenger.measureQuestionOf(msg)
        // Everything needed is read from the Message here, before handing off, because the Message
        // may be recycled once handling returns.
        submit {
            if (what == TunnelMessenger.MSG_MEASURE_CANCEL) { desk.cancel(asker, id); return@submit }
            if (question == null) {
                reply(replyTo, id, MeasureAnswer.Refused(MeasureRefusal.BadQuestion))
                return@submit
            }
            admit(asker, replyTo, id, question)
        }
        return true
    }

    /** Runs [block] on the intake thread; once the host is closed it is dropped. */
    private fun submit(block: () -> Unit) {
        try { intake.execute { guarded("a question") { block() } } } catch (_: RejectedExecutionException) {}
    }

    /** Lets [desk] rule on [question]: answered at once, or run on a worker with [asker] watched until the answer is sent. */
    private fun admit(asker: IBinder, replyTo: Messenger, id: Int, question: MeasureQuestion) {
        when (val admission = try {
            desk.admit(asker = asker, id = id, question = question)
        } catch (t: Throwable) {
            // Errors that answerable rejects propagate without an answer.
            if (!answerable(t)) throw t
            Log.e(TAG, "measure: a question failed unexpectedly (${t.javaClass.name})")
            reply(replyTo, id, MeasureAnswer.Refused(MeasureRefusal.Failed))
            return
        }) {
            is MeasureDesk.Admission.Answer -> reply(replyTo, id, admission.answer)
            is MeasureDesk.Admission.Run -> {
                // The asker is watched before the run is queued, so its death during the
                // measurement can call it off. A rejected run undoes the watch below.
                watch(asker)
                try {
                    workers.execute {
                        // The asker stays watched until its answer has been sent, whatever happens on the way.
                        try {
                            val answer = try {
                                desk.run(admission)
                            } catch (t: Throwable) {
                                if (!answerable(t)) throw t
                                Log.e(TAG, "measure: a measurement failed unexpectedly (${t.javaClass.name})")
                                MeasureAnswer.Refused(MeasureRefusal.Failed)
                            }
                            reply(replyTo, id, answer)
                        } catch (t: Throwable) {
                            // This and the unwatch below act together as a finally. Each watch is
                            // balanced by exactly one unwatch.
                            unwatch(asker); throw t
                        }
                        unwatch(asker)
                    }
                } catch (_: RejectedExecutionException) {
                    // The pool is shut down, so no answer is sent for this question.
                    unwatch(asker)
                }
            }
        }
    }

    /** Sends [answer] to [to]; a fetched body is wiped afterwards unless the asker lives in this process. */
    private fun reply(to: Messenger, id: Int, answer: MeasureAnswer<*>) {
        try { to.send(TunnelMessenger.measureAnswer(id, answer)) }
        catch (e: RemoteException) { Log.w(TAG, "measure: an answer did not reach the asker (${e.javaClass.simpleName})") }
        finally { wipeSent(answer, to.binder is Binder) }
    }

    private fun watch(asker: IBinder) {
        synchronized(watchLock) {
            val seen = watched[asker]
            if (seen == null) {
                val recipient = IBinder.DeathRecipient {
                    Log.i(TAG, "measure: an asker's process died; its measurements called off")
                    desk.cancel(asker, id = 0)
                }
                // The asker is already dead: call off its measurements.
                try { asker.linkToDeath(recipient, 0) } catch (_: RemoteException) { desk.cancel(asker, id = 0); return }
                // running counts this asker's measurements in flight. It starts at 1 for the one
                // being admitted.
                watched[asker] = Watch(recipient).also { it.running = 1 }
            } else {
                seen.running++
            }
        }
    }

    /** The death link stays until the asker's last running measurement ends. */
    private fun unwatch(asker: IBinder) {
        synchronized(watchLock) {
            val seen = watched[asker] ?: return
            if (--seen.running > 0) return
            watched.remove(asker)
            // unlinkToDeath finds nothing when the asker is already dead.
            try { asker.unlinkToDeath(seen.recipient, 0) } catch (_: NoSuchElementException) {}
        }
    }

    /** Runs [block], logging the failures [answerable] allows instead of letting them end the thread. */
    private inline fun guarded(what: String, block: () -> Unit) {
        try { block() }
        catch (t: Throwable) {
            if (!answerable(t)) throw t
            Log.e(TAG, "measure: $what failed unexpectedly (${t.javaClass.name})")
        }
    }

    /**
     * Other Errors, such as StackOverflowError, are rethrown and end the thread.
     */
    private fun answerable(t: Throwable) = t is Exception || t is LinkageError || t is OutOfMemoryError

    override fun close() {
        // The desk cancels first, and then shutdownNow drops queued work. Dropped worker tasks
        // never unwatch, so the links are cleared by hand below.
        desk.cancelAll()
        intake.shutdownNow()
        workers.shutdownNow()
        clock.shutdownNow()
        synchronized(watchLock) {
            // Askers that already died have no link left to remove.
            for ((asker, seen) in watched) try { asker.unlinkToDeath(seen.recipient, 0) } catch (_: NoSuchElementException) {}
            watched.clear()
        }
    }

    companion object {
        private const val TAG = "ValsaLiaTunnel"

        /**
         * Any other what returns false from onMessage, leaving the message to other handlers.
         */
        private val MESSAGES = setOf(
            TunnelMessenger.MSG_MEASURE_SESSION, TunnelMessenger.MSG_MEASURE_FETCH, TunnelMessenger.MSG_MEASURE_LOOKUP,
            TunnelMessenger.MSG_MEASURE_CANCEL, TunnelMessenger.MSG_MEASURE_TRANSFER, TunnelMessenger.MSG_MEASURE_PROGRESS,
            TunnelMessenger.MSG_MEASURE_PING,
        )

        /** Zeroes a fetched body once it has gone to another process; a local asker still holds the same array. */
        internal fun wipeSent(answer: MeasureAnswer<*>, local: Boolean) {
            if (local) return
            ((answer as? MeasureAnswer.Measured<*>)?.result as? TunnelFetchResult)?.body?.fill(0)
        }

        /**
         * One intake thread means the desk rules on questions one at a time, in arrival order.
         */
        fun newIntake(): ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "zr-tunnel-measure").also { it.isDaemon = true } }

        /**
         * At most four measurements run at once; the rest wait in the queue.
         */
        fun newWorkers(): ExecutorService = Executors.newFixedThreadPool(4) { r -> Thread(r, "zr-tunnel-measure-work").also { it.isDaemon = true } }

        /** Cancelled watchdogs leave the queue at once. */
        fun newClock(): ScheduledExecutorService = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "zr-tunnel-measure-clock").also { it.isDaemon = true } }.apply { removeOnCancelPolicy = true }
    }
}
