package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server
import kotlin.time.Duration

/**
 * Asks a fleet node for the AWG handshake and turns the reply into the node and carry steps.
 *
 * Only the handshake is asked, so a delivered reply leaves the carry step not measured, a short one
 * leaves it without a session, and one that was never attempted reports the same result for both.
 */
class AWGCarryProbe(private val handshake: suspend (Server) -> BulkProbe.Reply) {

    /**
     * The when covers every kind of the sealed Reply, so a new kind must be mapped here before
     * this compiles.
     */
    suspend fun probe(server: Server): NodeCarryEngine.AWGSteps = when (val reply = handshake(server)) {
        is BulkProbe.Reply.Delivered -> NodeCarryEngine.AWGSteps(
            handshake = NodeCarryStepResult.ok(reply.ms, null, null, null),
            carry = NodeCarryStepResult.notMeasured("not asked", "only the handshake was asked of this session"),
        )
        is BulkProbe.Reply.Short -> NodeCarryEngine.AWGSteps(
            handshake = NodeCarryStepResult.failed(handshakeWord(reply.why), ms = null, detail = reply.why),
            carry = NodeCarryStepResult.notMeasured("—", "no session to carry it"),
        )
        is BulkProbe.Reply.NotAttempted -> {
            // Nothing was tried, so both steps share one status with the same word and reason.
            val status = NodeCarryStepResult.ours(oursWord(reply.why), reply.why)
            NodeCarryEngine.AWGSteps(handshake = status, carry = status)
        }
    }

    companion object {
        /**
         * The word comes from the first substring of why that matches; a reason matching none
         * reads "not a HS".
         */
        internal fun handshakeWord(why: String): String = when {
            why.contains("no handshake reply") -> "timeout"
            why.contains("did not authenticate") -> "not ours"
            else -> "not a HS"
        }

        /**
         * First match wins, so a reason naming both a key and an address reads "no key".
         */
        internal fun oursWord(why: String): String = when {
            why.contains("key") -> "no key"
            why.contains("address") -> "no address"
            why.contains("port") -> "no port"
            else -> "no path"
        }

        /** A probe whose handshake is a session handshake made with this device's private key. */
        fun live(
            devicePrivate: ByteArray,
            timeout: Duration = NodeCarryDeadlines.handshake,
            sessionHandshake: suspend (ByteArray, Duration, Server) -> BulkProbe.Reply,
        ): AWGCarryProbe = AWGCarryProbe { server -> sessionHandshake(devicePrivate, timeout, server) }
    }
}
