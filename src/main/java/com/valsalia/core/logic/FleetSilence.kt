package com.valsalia.core.logic

/**
 * Why the fleet is silent, in the words shown to the user.
 */
enum class FleetSilence {
    /**
     * judge never returns TlsIntercepted. It only picks between NoRoad and NodesBlocked, so
     * TlsIntercepted has to be chosen by other means.
     */
    NoRoad, NodesBlocked, TlsIntercepted;

    val title: String get() = when (this) {
        NoRoad -> "No internet from here, or ValsaLia is unreachable"
        NodesBlocked -> "This network blocks every node"
        TlsIntercepted -> "This network answers secure connections in the nodes' place"
    }

    /**
     * The TlsIntercepted body is the only one that does not say the last picture is kept.
     */
    val body: String get() = when (this) {
        NoRoad -> "Neither ValsaLia nor any node answered. Check the connection, or try again in a minute. The last picture is kept."
        NodesBlocked -> "ValsaLia answers, but no node does from this network. Another network may work. The last picture is kept."
        TlsIntercepted -> "A certificate that is not the node's answered on more than one node. What was measured here is shown, and neither kept nor sent. Another network may work."
    }

    companion object {
        /**
         * Only whether ValsaLia itself answered tells the two plain causes apart:
         * if it did, the nodes are the ones being blocked.
         */
        fun judge(centralAnswered: Boolean): FleetSilence =
            if (centralAnswered) NodesBlocked else NoRoad
    }
}
