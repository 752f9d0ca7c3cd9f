package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

/**
 * What a node carries — the mark a node row wears. Which words a node serves comes from the node's
 * own transports; whether the word was actually walked this sweep is the proof ledger's answer
 * ([NodeCarryRow]). Folded here, once, so the list renders rows and never channels or steps.
 */
object TransportOffer {

    /** The word a wire protocol earns on a node row; null for protocols that get no mark. */
    internal fun word(protocolName: String): String? = when (protocolName) {
        "vmess-ws" -> "ws"
        "vmess-apigw" -> "apigw"
        "vless-xhttp" -> "xhttp"
        "wg", "awg" -> "awg"
        "vless-reality" -> "vless"
        else -> null
    }

    /** The channel a word is proven on; a word without a channel of its own goes through the system proxy. */
    internal fun channel(word: String): NodeChannel = when (word) {
        "awg" -> NodeChannel.Awg
        "xhttp" -> NodeChannel.Xhttp
        "ws" -> NodeChannel.Ws
        "apigw" -> NodeChannel.Apigw
        else -> NodeChannel.Proxy
    }

    /** One carried word on one node row. `carries` null ⇒ the proof question wasn't answered by this
     *  sweep ⇒ the word is shown without a claim. [vouched] marks a word whose wire name the user
     *  vouched for. */
    data class Mark(val name: String, val carries: Boolean?, val vouched: Boolean = false)

    /** A server's transports folded to verdict marks: one per distinct carried word, first-seen
     *  order, so a node carrying one word in two transports reads once. Without [appliesHere] the
     *  sweep is ignored and the marks carry no verdict. [vouched] holds the wire names the user
     *  vouched for. */
    fun marks(
        server: Server,
        carry: NodeCarrySweep?,
        appliesHere: Boolean,
        vouched: List<String> = emptyList(),
    ): List<Mark> {
        /**
         * Without appliesHere the row stays null, so every mark carries null. Only the first row
         * with this server's id is read.
         */
        val row = if (appliesHere) carry?.rows?.firstOrNull { it.serverID == server.id } else null
        val seen = hashSetOf<String>()
        return server.transports.mapNotNull { transport ->
            val name = word(transport.protocolName) ?: return@mapNotNull null
            // `add` is false on a repeat, so "wg" and "awg" yield one "awg" mark. The first
            // transport wins, and its wire name alone decides `vouched`.
            if (!seen.add(name)) return@mapNotNull null
            // The verdict is asked only when a row exists. Otherwise `carries` stays null, not
            // false.
            Mark(name, row?.let { verdict(channel(name), it) }, transport.protocolName in vouched)
        }
    }

    /** True (proven carried), false (a step of the channel failed), or null (unknown). */
    internal fun verdict(channel: NodeChannel, row: NodeCarryRow): Boolean? {
        // Proof outranks failure: a proven channel reads true even if one of its steps also
        // failed.
        if (ProvenServers.isProven(channel, row)) return true
        // Not proven — is there a failed step to point at, or just nothing heard?
        return if (ProvenServers.carrySteps(channel).any { row.step(it)?.state == NodeCarryState.Failed }) false else null
    }
}
