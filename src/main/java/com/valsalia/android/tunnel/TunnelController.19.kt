package com.valsalia.android.tunnel

/**
 * Tunnel requests form a closed, private set of Command subclasses: Connect, ConnectAI,
 * Disconnect, MoveGaveUp and Refuse. GaveUp sits beside them but is not a Command; it only travels
 * inside Disconnect and MoveGaveUp. Because Command is sealed, a when over it can be exhaustive
 * without an else. The volatile ai field makes its latest value visible across threads, but a read
 * followed by a write is not atomic.
 */
class TunnelController {

    /** The live AI session, or null whenever this process isn't holding one. */
    @Volatile private var ai: AiSession? = null

    /** One request to drive the tunnel forward. */
    private sealed class Command {
        /** Connect to a picked server [target]. [pressed]/[holdGeneration] flag a hold-gesture
         *  press; [asn] optionally narrows the server. */
        data class Connect(
            val target: TunnelTarget,
            val redial: Boolean = false,
            val systemStart: Boolean = false,
            val routingChanged: Boolean = false,
            val automatic: Boolean = false,
            val asn: Long? = null,
            // Hold gesture: see [ConnectAI.pressed].
            val pressed: Boolean = false,
            val holdGeneration: Long = 0,
        ) : Command()
        /**
         * AI connect: an exit in [country] (null = any), optionally narrowed by [asn].
         * [pressed]/[holdGeneration] flag a hold-gesture press.
         */
        data class ConnectAI(
            val country: String?,
            val asn: Long?,
            val systemStart: Boolean = false,
            val automatic: Boolean = false,
            val fromTile: Boolean = false,
            val pressed: Boolean = false,
            val holdGeneration: Long = 0,
        ) : Command()
        /** Tear down. [holds] asks to keep the blocker up across the gap; [gaveUp], if set, is the
         *  gave-up state to move to once the teardown lands. */
        data class Disconnect(
            val reason: String?,
            val revoke: Boolean = false,
            val holds: Boolean = false,
            val gaveUp: GaveUp? = null,
        ) : Command()
        /** A parked gave-up: the face shown and the server to switch to afterwards. */
        data class GaveUp(val face: String, val target: TunnelTarget)
        /** Re-point an existing gave-up halt at a newly picked [gaveUp]. */
        data class MoveGaveUp(val gaveUp: GaveUp) : Command()
        /** A refusal toast. [target] is the picked server to restore in place after; null = just
         *  the toast. */
        data class Refuse(val text: String, val target: TunnelTarget?) : Command()
    }

}
