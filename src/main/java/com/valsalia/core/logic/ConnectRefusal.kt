package com.valsalia.core.logic

/**
 * Why a connect was refused.
 *
 * Built without a message, cause, suppression or stack trace; [message] words
 * each case for the user.
 */
sealed class ConnectRefusal : Exception(null, null, false, false) {
    /**
     * `Transport=X` was asked for a protocol the node does not offer.
     *
     * Carries the protocol name, not a formatted [message]: [ConnectionDetails]
     * is the single home of the protocol-to-words mapping.
     */
    data class PinnedProtocolNotOffered(val protocolName: String) : ConnectRefusal()

    /** The pinned protocol is one this app cannot use yet. */
    data class PinnedProtocolUnsupported(val protocolName: String) : ConnectRefusal()

    /** The account has no credential yet for the protocol. */
    data class NoProxyCredential(val protocolName: String) : ConnectRefusal()

    /** The node offers nothing this app can use. */
    data object NoUsableTransport : ConnectRefusal()

    /** No way into this node is known to work on this network. */
    data object NothingProvenHere : ConnectRefusal()

    /**
     * Exhaustive over the sealed cases, so a new refusal will not compile until it is given words
     * here. This getter is the only source of text, since the constructor passes a null message.
     */
    override val message: String
        get() = when (this) {
            is PinnedProtocolNotOffered ->
                "This node does not offer ${ConnectionDetails.name(protocolName)}. " +
                    "Choose another node, or set Transport to Auto."
            is PinnedProtocolUnsupported ->
                "This app cannot use ${ConnectionDetails.name(protocolName)} yet. " +
                    "Set Transport to Auto."
            // The data objects match by equality rather than `is`; each has a single instance.
            NoUsableTransport ->
                "This node offers nothing this app can use."
            is NoProxyCredential ->
                "This account has no credential for ${ConnectionDetails.name(protocolName)} yet. " +
                    "Reconnect in a minute, or set Transport to Auto."
            NothingProvenHere ->
                "No way into this node is known to work on this network. " +
                    "Refresh to measure again, or choose another node."
        }
}
