package com.valsalia.core.logic

import com.valsalia.core.client.CentralClientError
import com.valsalia.core.client.diagnostic

/** What the session desk reads of the system's VPN connection, and the words a failure is logged in. */
object SessionDesk {
    /** The system's own status of the VPN connection. */
    enum class SystemStatus {
        Invalid, Disconnected, Connecting, Connected, Reasserting, Disconnecting;

        /** Up: traffic goes through the tunnel, also while it reasserts itself. */
        fun isUp(): Boolean = this == Connected || this == Reasserting

        /** Down: no connection and none on its way up or down. */
        fun isDown(): Boolean = this == Disconnected || this == Invalid
    }

    /** A failure's words for a log line: Central's own diagnostic, or only the failure's kind, never its message. */
    fun wire(error: Throwable): String = (error as? CentralClientError)?.diagnostic ?: error.javaClass.simpleName
}
