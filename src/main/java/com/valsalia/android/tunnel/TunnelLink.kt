package com.valsalia.android.tunnel

import android.content.Intent
import com.valsalia.core.logic.SessionTeardown

/** The app's link to the tunnel service. */
interface TunnelLink {

    /**
     * Every other subscribe falls back to this one, each dropping the callback it adds.
     */
    fun subscribe(onState: (TunnelState) -> Unit): AutoCloseable

    /** As [subscribe], also told when the link is lost; the default ignores [onLost]. */
    fun subscribe(
        onState: (TunnelState) -> Unit,
        onLost: () -> Unit,
    ): AutoCloseable =
        subscribe(onState)

    /**
     * As [subscribe], also told when a fleet sweep moves a carry; the default ignores
     * [onCarryMoved].
     */
    fun subscribe(
        onState: (TunnelState) -> Unit,
        onLost: () -> Unit,
        onCarryMoved: (FleetSweepHands.Moved) -> Unit,
    ): AutoCloseable =
        subscribe(onState, onLost)

    /**
     * As [subscribe], with a stamp beside each state; the default passes 0 as the stamp.
     */
    fun subscribeWords(
        onWord: (TunnelState, Long) -> Unit,
        onLost: () -> Unit,
        onCarryMoved: (FleetSweepHands.Moved) -> Unit = {},
    ): AutoCloseable = subscribe({ onWord(it, 0L) }, onLost, onCarryMoved)

    /** The last state the link knows of, without asking again. */
    fun lastKnown(): TunnelState

    /** The intent asking for the user's VPN consent, or null. */
    fun consentIntent(): Intent?

    fun connect(serverID: Long, redial: Boolean = false, routingChanged: Boolean = false, asn: Long? = null)

    /** As [connect], with the press that asked for the tunnel; the default drops the press. */
    fun connect(serverID: Long, redial: Boolean, routingChanged: Boolean, asn: Long?, press: Long) {
        // The press is lost unless a link overrides this.
        connect(serverID, redial, routingChanged, asn)
    }

    /** Connects to the named home node; the default throws, for a link without one. */
    fun connectHome(nodeID: String, redial: Boolean = false, routingChanged: Boolean = false) {
        // Both [connectHome] overloads and [connectHomeUnpressed] end here unless overridden.
        throw UnsupportedOperationException("this link carries no home node")
    }

    /** As [connectHome], with the press that named the home. */
    fun connectHome(nodeID: String, redial: Boolean, routingChanged: Boolean, press: Long) {
        connectHome(nodeID, redial, routingChanged)
    }

    /** As [connect], for a request without a press behind it. */
    fun connectUnpressed(serverID: Long, asn: Long? = null) {
        // The flags are named so that [asn] is not taken for one of them.
        connect(serverID, redial = false, routingChanged = false, asn)
    }

    /** As [connectHome], for a request without a press behind it. */
    fun connectHomeUnpressed(nodeID: String) {
        connectHome(nodeID, redial = false, routingChanged = false)
    }

    /** Starts the AI walk for [country]; the default throws, for a link without one. */
    fun connectWalkAutomatically(country: String?) {
        // A caller must know the link supports the walk, or catch the exception.
        throw UnsupportedOperationException("this link carries no AI walk")
    }

    /** The default answers null. */
    fun recordingStart(startedAtEpoch: Double, answer: (RecordingAnswer?) -> Unit) = answer(null)

    /** The default answers null. */
    fun recordingStop(startedAtEpoch: Double, answer: (RecordingAnswer?) -> Unit) = answer(null)

    /** The default answers null. */
    fun carryRefresh(because: String, answer: (String?) -> Unit) = answer(null)

    /**
     * Without a reason, a disconnect counts as made by hand.
     */
    fun disconnect(why: SessionTeardown = SessionTeardown.ByHand)

    /** Stops the tunnel process and answers whether it ended within [timeoutMs]. */
    suspend fun stopTunnelProcess(timeoutMs: Long): Boolean

    /** Asks again for the tunnel's state; the default does nothing. */
    fun recheck() {}
}
