/*
 * Turns every tunnel command into a static TunnelCommands call made with the application context.
 * Each state subscription builds its own TunnelStateClient and records the newest one in a shared
 * field. The state-service requests (recheck, carry refresh, recording start and stop) go to that
 * recorded client, and answer null when there is none. stopTunnelProcess kills the listed
 * `:tunnel` pids and then polls until they disappear or the timeout runs out.
 */
package com.valsalia.android.tunnel

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log

import com.valsalia.core.logic.SessionTeardown

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Verbindet die Oberfläche mit dem Tunnel auf diesem Gerät: Befehle gehen per
 * [TunnelCommands] in den `:tunnel`-Prozess, Zustände kommen per [TunnelStateClient]
 * über dessen Dienst zurück.
 */
class AndroidTunnelLink(context: Context) : TunnelLink {

    /**
     * Keeps the application context rather than whichever context was passed in, since it is held
     * for the link's whole life.
     */
    private val context = context.applicationContext

    /**
     * The most recently opened subscription's client, read by the request methods below; only the
     * handle of that same client clears it.
     */
    @Volatile
    private var client: TunnelStateClient? = null

    override fun lastKnown(): TunnelState = TunnelStatus.read(context)

    /**
     * Delegates with no-op loss and carry callbacks.
     */
    override fun subscribe(onState: (TunnelState) -> Unit): AutoCloseable =
        subscribe(onState) {}

    override fun subscribe(onState: (TunnelState) -> Unit, onLost: () -> Unit): AutoCloseable =
        subscribe(onState, onLost) { }

    override fun subscribe(
        onState: (TunnelState) -> Unit,
        onLost: () -> Unit,
        onCarryMoved: (FleetSweepHands.Moved) -> Unit,
    ): AutoCloseable = open(onState, word = null, onLost, onCarryMoved)

    /**
     * onWord doubles as the plain state callback with a word of 0, so every update reaches the
     * caller through one function.
     */
    override fun subscribeWords(
        onWord: (TunnelState, Long) -> Unit,
        onLost: () -> Unit,
        onCarryMoved: (FleetSweepHands.Moved) -> Unit,
    ): AutoCloseable = open(onState = { onWord(it, 0L) }, word = onWord, onLost, onCarryMoved)

    private fun open(
        onState: (TunnelState) -> Unit,
        word: ((TunnelState, Long) -> Unit)?,
        onLost: () -> Unit,
        onCarryMoved: (FleetSweepHands.Moved) -> Unit,
    ): AutoCloseable {
        val c = TunnelStateClient(context, Looper.getMainLooper(), onState)
        // All callbacks are assigned before open() so none are missing if events arrive during
        // binding.
        c.onWord = word
        c.onLost = onLost
        c.onCarryMoved = onCarryMoved
        // Ohne Bindung bleibt der Bildschirm beim Wort der Zustandsdatei; der Aufrufer
        // erfährt es über onLost.
        if (!c.open()) {
            Log.w(TAG, "the tunnel's state service would not bind; the screen keeps the state file's word")
            onLost()
        }
        // Recorded even when binding failed, so recheck and carryRefresh still reach this client
        // instead of answering null.
        client = c
        return AutoCloseable {
            // Closing an older handle after a newer subscription must not drop the newer client;
            // e.g. open A, open B, close A leaves B recorded.
            if (client === c) client = null
            c.close()
        }
    }

    override fun recheck() {
        client?.resubscribe()
    }

    override fun carryRefresh(because: String, answer: (String?) -> Unit) {
        // With no recorded client the answer is null at once.
        client?.carryRefresh(because, answer = answer) ?: answer(null)
    }

    override fun recordingStart(
        startedAtEpoch: Double,
        answer: (RecordingAnswer?) -> Unit,
    ) {
        // Same null fallback as carryRefresh, also for recordingStop.
        client?.recordingStart(startedAtEpoch, answer = answer) ?: answer(null)
    }

    override fun recordingStop(startedAtEpoch: Double, answer: (RecordingAnswer?) -> Unit) {
        client?.recordingStop(startedAtEpoch, answer = answer) ?: answer(null)
    }

    /**
     * VpnService.prepare returns null once consent is granted, otherwise an Intent that asks the
     * user.
     */
    override fun consentIntent(): Intent? = VpnService.prepare(context)

    /**
     * Overloads without press pass 0L.
     */
    override fun connect(serverID: Long, redial: Boolean, routingChanged: Boolean, asn: Long?) =
        connect(serverID, redial, routingChanged, asn, 0L)

    override fun connect(
        serverID: Long,
        redial: Boolean,
        routingChanged: Boolean,
        asn: Long?,
        press: Long,
    ) {
        TunnelCommands.connect(
            context, serverID,
            redial = redial,
            routingChanged = routingChanged, asn = asn,
            press = press,
        )
    }

    override fun connectHome(nodeID: String, redial: Boolean, routingChanged: Boolean) =
        connectHome(nodeID, redial, routingChanged, 0L)

    override fun connectHome(
        nodeID: String,
        redial: Boolean,
        routingChanged: Boolean,
        press: Long,
    ) {
        TunnelCommands.connectHome(
            context, nodeID,
            redial = redial,
            routingChanged = routingChanged,
            press = press,
        )
    }

    /**
     * Only asn and the unpressed flag are set; every other option keeps TunnelCommands' defaults.
     */
    override fun connectUnpressed(serverID: Long, asn: Long?) {
        TunnelCommands.connect(context, serverID, asn = asn, unpressed = true)
    }

    override fun connectHomeUnpressed(nodeID: String) {
        TunnelCommands.connectHome(context, nodeID, unpressed = true)
    }

    override fun connectWalkAutomatically(country: String?) {
        TunnelCommands.connectWalk(context, country, automatic = true)
    }

    override fun disconnect(why: SessionTeardown) {
        TunnelCommands.disconnect(context, why = why)
    }

    /**
     * Kills the `:tunnel` processes and waits up to [timeoutMs] for them to go.
     * Returns true when none of the killed processes remain.
     */
    override suspend fun stopTunnelProcess(timeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
        // Two pid sources are merged into one set, so a pid found by both is killed once.
        val pids =
            TunnelStatus.tunnelPids(context) + TunnelStatus.tunnelPidsFromProc(context)
        // Nothing to kill counts as stopped.
        if (pids.isEmpty()) return@withContext true
        Log.w(TAG, "killing :tunnel (${pids.size} process(es))")
        pids.forEach { Process.killProcess(it) }
        // Uses the monotonic clock so wall-clock changes cannot stretch or cut the wait; timeoutMs
        // 1000 gives roughly ten checks 100 ms apart.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (SystemClock.elapsedRealtime() < deadline) {
            if (liveTunnelPids(pids).isEmpty()) return@withContext true
            delay(100)
        }
        // One final check after the deadline catches a process that exited during the last delay.
        val leftover = liveTunnelPids(pids)
        if (leftover.isNotEmpty()) {
            Log.w(TAG, "${leftover.size} :tunnel process(es) still there after ${timeoutMs}ms")
        }
        leftover.isEmpty()
    }

    // Which of the killed processes are still listed.
    private fun liveTunnelPids(killed: Set<Int>): Set<Int> {
        val tunnel =
            TunnelStatus.tunnelPids(context) + TunnelStatus.tunnelPidsFromProc(context)
        // Only killed pids count, so a `:tunnel` process started afterwards under a new pid does
        // not make the stop fail.
        return tunnel.intersect(killed)
    }

    private companion object {
        const val TAG = "NullPathTunnel"
    }
}
