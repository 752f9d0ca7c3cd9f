package com.valsalia.core.logic

/**
 * The one word for what the connection is doing, shown twice and therefore decided once.
 */
object SessionWord {
    /**
     * The word under the orb, or nothing when there is no report, a failure is shown or the
     * system connection is not up.
     */
    fun orb(
        report: FleetSessionReport?,
        failureShown: Boolean,
        status: SessionDesk.SystemStatus,
    ): String? = when {
        // Any one of these hides the word, whatever the phase.
        report == null || failureShown || !status.isUp() -> null

        else -> when (report.phase) {
            FleetSessionReport.Phase.Testing -> "testing"

            // Waiting for a network is its own, longer word, not the plain "reconnecting".
            FleetSessionReport.Phase.WaitingForNetwork -> "reconnecting, waiting for network"

            FleetSessionReport.Phase.Reconnecting,
            FleetSessionReport.Phase.NotAnswering,
            -> "reconnecting"

            FleetSessionReport.Phase.Connecting -> "connecting"

            // A finished supervision has no word of its own.
            FleetSessionReport.Phase.Connected,
            FleetSessionReport.Phase.Idle,
            FleetSessionReport.Phase.Failed,
            -> null
        }
    }

    /**
     * What the status line says: a reconnect in progress first, then preparing, a shown
     * failure, the orb's word, and finally the system status itself.
     */
    fun status(
        reconnecting: Boolean,
        failureShown: Boolean,
        redialInFlight: Boolean,
        preparing: Boolean,
        status: SessionDesk.SystemStatus,
        orb: String?,
    ): String = when {
        // Order matters: this arm wins over preparing and over a system status that is still
        // moving. A shown failure always drops through to the later arms.
        reconnecting &&
            !failureShown &&
            (
                redialInFlight ||
                    preparing ||
                    status == SessionDesk.SystemStatus.Connecting ||
                    status == SessionDesk.SystemStatus.Disconnecting ||
                    status == SessionDesk.SystemStatus.Reasserting
                ) -> "reconnecting"

        // Preparing reads as "connecting" only while the system connection is down. Once it is up,
        // the orb's word or the status speaks.
        preparing && status.isDown() -> "connecting"

        // A shown failure reads "error" only while the system connection is down.
        failureShown && status.isDown() -> "error"

        orb != null -> orb

        else -> when (status) {
            SessionDesk.SystemStatus.Connected -> "connected"

            SessionDesk.SystemStatus.Connecting,
            SessionDesk.SystemStatus.Reasserting,
            -> "connecting"

            SessionDesk.SystemStatus.Disconnecting -> "disconnecting"

            SessionDesk.SystemStatus.Disconnected,
            SessionDesk.SystemStatus.Invalid,
            -> "disconnected"
        }
    }
}
