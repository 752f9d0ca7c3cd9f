/*
 * Binds to the VPN service through a Messenger, subscribes to its state broadcasts and relays each
 * state to the caller, while matching carry-refresh and recording start/stop questions with their
 * replies. Every pending question sits in one of two maps that are touched only by tasks running
 * on the handler's looper. Each question therefore gets posted, takes a fresh id from an atomic
 * counter and is answered at most once: by its matching reply, a timeout, a failed send, or null
 * on disconnect or close. Call open first; until the connection stores the service, questions are
 * answered null at once.
 */
package com.valsalia.android.tunnel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The looper given here runs replies, timeouts and posted tasks, so onState, onWord and every
 * question's answer are invoked on it; it defaults to the main looper.
 */
class TunnelStateClient(
    private val context: Context,
    looper: Looper = Looper.getMainLooper(),
    private val onState: (TunnelState) -> Unit,
) : AutoCloseable {

    /**
     * Runs on the looper after a disconnect, once the lost state has been told and before pending
     * questions are answered null.
     */
    @Volatile var onLost: () -> Unit = {}

    // When set, takes the state together with its press time instead of onState.
    @Volatile var onWord: ((TunnelState, Long) -> Unit)? = null

    /**
     * A move message that carryMovedOf cannot read yields null and is dropped.
     */
    @Volatile var onCarryMoved: (FleetSweepHands.Moved) -> Unit = {}

    private val handler = Handler(looper)

    /**
     * Returning true marks every message as handled, so unknown what values are silently ignored.
     */
    private val incoming = Messenger(Handler(looper) { message ->
        when (message.what) {
            // state record
            TunnelMessenger.MSG_STATE ->
                TunnelMessenger.recordOf(message)?.let { tell(it.state, it.press) }
            // answer to a carry refresh
            TunnelMessenger.MSG_CARRY_REFRESH -> {
                // arg1 is the id sent by carryRefresh; removing it means a later timeout or
                // disconnect finds nothing, and a reply arriving after the timeout is ignored.
                refreshes.remove(message.arg1)?.invoke(TunnelMessenger.carryAnswerOf(message))
            }
            // carry moved
            TunnelMessenger.MSG_CARRY_MOVED ->
                TunnelMessenger.carryMovedOf(message)?.let(onCarryMoved)
            // recording start / stop answered
            TunnelMessenger.MSG_RECORDING_START,
            TunnelMessenger.MSG_RECORDING_STOP -> recordingAnswered(message)
        }
        true
    })

    /**
     * Keyed by question id and used only on the looper, so a plain HashMap needs no locking.
     */
    private val refreshes = HashMap<Int, (String?) -> Unit>()
    private val refreshIDs = AtomicInteger()

    private val recordings = HashMap<Int, RecordingAsk>()
    private val recordingIDs = AtomicInteger()

    /**
     * Written by the connection callbacks and close, read by posted tasks and resubscribe.
     */
    @Volatile private var service: Messenger? = null
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val svc = Messenger(binder)
            service = svc
            try {
                // subscribe
                val msg = Message.obtain(null, TunnelMessenger.MSG_SUBSCRIBE)
                msg.replyTo = incoming
                svc.send(msg)
            } catch (e: RemoteException) {
                Log.w(TAG, "subscribe failed (${e.javaClass.simpleName})")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            // processGone is told only when the last recorded state claims a live process.
            val last = TunnelStateFile(context.filesDir).read()
            if (last != null && last.state.claimsLiveProcess) {
                TunnelStatus.processGone(last.pid)
            }
            handler.post {
                // Reads the file again after processGone rather than reusing last; press is 0
                // because no press time belongs to this state.
                tell(TunnelStatus.lost(TunnelStateFile(context.filesDir).read(), System.currentTimeMillis()), 0L)
                onLost()
                answerEveryRefresh()
                answerEveryRecording()
            }
        }
    }

    fun resubscribe() {
        val svc = service ?: return
        try {
            val msg = Message.obtain(null, TunnelMessenger.MSG_SUBSCRIBE)
            msg.replyTo = incoming
            svc.send(msg)
        } catch (e: RemoteException) {
            Log.w(TAG, "subscribe again failed (${e.javaClass.simpleName})")
        }
    }

    fun carryRefresh(because: String, timeoutMs: Long = CARRY_REFRESH_WAIT_MS, answer: (String?) -> Unit) {
        handler.post {
            val svc = service
            if (svc == null) {
                answer(null)
                return@post
            }
            // Ids count up from 1, so the second refresh asked is n = 2.
            val n = refreshIDs.incrementAndGet()
            refreshes[n] = answer
            try {
                val msg = TunnelMessenger.carryRefreshQuestion(n, because)
                msg.replyTo = incoming
                svc.send(msg)
            } catch (e: RemoteException) {
                Log.w(TAG, "the Refresh could not be handed to :tunnel (${e.javaClass.simpleName})")
                refreshes.remove(n)?.invoke(null)
                return@post
            }
            // Armed only after a successful send; with the default 10_000 ms, a reply not back
            // within 10 s is answered null.
            handler.postDelayed({ refreshes.remove(n)?.invoke(null) }, timeoutMs)
        }
    }

    fun recordingStart(
        startedAtEpoch: Double,
        timeoutMs: Long = RECORDING_START_WAIT_MS,
        answer: (RecordingAnswer?) -> Unit,
    ) =
        recording(TunnelMessenger.MSG_RECORDING_START, startedAtEpoch, timeoutMs, answer)

    fun recordingStop(
        startedAtEpoch: Double,
        timeoutMs: Long = RECORDING_STOP_WAIT_MS,
        answer: (RecordingAnswer?) -> Unit,
    ) =
        recording(TunnelMessenger.MSG_RECORDING_STOP, startedAtEpoch, timeoutMs, answer)

    private fun recording(
        what: Int,
        mark: Double,
        timeoutMs: Long,
        answer: (RecordingAnswer?) -> Unit,
    ) {
        handler.post {
            val svc = service
            if (svc == null) {
                answer(null)
                return@post
            }
            val n = recordingIDs.incrementAndGet()
            recordings[n] = RecordingAsk(what, mark, answer)
            try {
                val msg = TunnelMessenger.recordingQuestion(what, n, mark)
                msg.replyTo = incoming
                svc.send(msg)
            } catch (e: RemoteException) {
                Log.w(TAG, "the recording's word could not be handed to :tunnel (${e.javaClass.simpleName})")
                recordings.remove(n)?.answer?.invoke(null)
                return@post
            }
            handler.postDelayed({ recordings.remove(n)?.answer?.invoke(null) }, timeoutMs)
        }
    }

    private fun recordingAnswered(message: Message) {
        // A reply counts only if its id is pending, its arg2 decodes, its what matches the ask and
        // its mark equals the sent mark exactly; otherwise the ask stays pending until its
        // timeout.
        val ask = recordings[message.arg1] ?: return
        val answer = RecordingAnswer.ofWire(message.arg2) ?: return
        if (message.what != ask.what) return
        if (TunnelMessenger.recordingMarkOf(message) != ask.mark) return
        recordings.remove(message.arg1)
        ask.answer(answer)
    }

    private fun answerEveryRecording() {
        // Snapshotting and clearing first removes every ask before its answer runs, so their
        // pending timeouts later find nothing.
        val waiting = recordings.values.toList()
        recordings.clear()
        for (ask in waiting) ask.answer(null)
    }

    private class RecordingAsk(
        val what: Int,
        val mark: Double,
        val answer: (RecordingAnswer?) -> Unit,
    )

    private fun answerEveryRefresh() {
        val waiting = refreshes.values.toList()
        refreshes.clear()
        for (answer in waiting) answer(null)
    }

    private fun tell(state: TunnelState, press: Long) {
        // When onWord is set, onState is not called at all.
        onWord?.let {
            it(state, press)
            return
        }
        onState(state)
    }

    fun open(): Boolean {
        val intent = Intent(context, ValsaLiaVpnService::class.java).setAction("com.valsalia.android.tunnel.BIND_STATE")
        // bound records whether close owes an unbindService call.
        bound = bindReleasingRefusal(context, intent, connection, TAG)
        return bound
    }

    override fun close() {
        // Unsubscribing is best effort; a RemoteException here is ignored because the service may
        // already be gone.
        try {
            service?.let { svc ->
                // unsubscribe
                val msg = Message.obtain(null, TunnelMessenger.MSG_UNSUBSCRIBE)
                msg.replyTo = incoming
                svc.send(msg)
            }
        } catch (_: RemoteException) {
        }
        service = null
        if (bound) {
            context.unbindService(connection)
            bound = false
        }
        // Posted so the maps are cleared on the looper; the null answers arrive after close
        // returns.
        handler.post {
            answerEveryRefresh()
            answerEveryRecording()
        }
    }

    companion object {
        private const val TAG = "ValsaLiaTunnel"
        const val CARRY_REFRESH_WAIT_MS = 10_000L

        /**
         * Start waits 3 s and stop 5 s by default.
         */
        const val RECORDING_START_WAIT_MS = 3_000L
        const val RECORDING_STOP_WAIT_MS = 5_000L
    }
}
