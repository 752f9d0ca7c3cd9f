package com.valsalia.android.tunnel

/** What a tunnel is pointed at: a fleet server by id, or a home node by id. */
sealed class TunnelTarget {
    /**
     * Fleet(3).word is "server=3" and Home("n1").word is "home=n1"; serverID and homeNodeID are
     * null for the other kind.
     */
    data class Fleet(
        val id: Long,
    ) : TunnelTarget()

    data class Home(
        val nodeID: String,
    ) : TunnelTarget()

    /** The server's id, for a fleet target. */
    val serverID: Long? get() = (this as? Fleet)?.id

    /** The home node's id, for a home target. */
    val homeNodeID: String? get() = (this as? Home)?.nodeID

    /** The tunnel's name for what it sets out to reach: "server=3". */
    val word: String get() = when (this) {
        is Fleet -> "server=$id"
        is Home -> "home=$nodeID"
    }
}
