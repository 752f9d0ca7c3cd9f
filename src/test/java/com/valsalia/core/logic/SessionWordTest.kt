package com.valsalia.core.logic

import com.valsalia.android.ui.ConnectHero
import com.valsalia.core.logic.SessionDesk.SystemStatus
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionWordTest {
    private fun report(phase: FleetSessionReport.Phase) = FleetSessionReport(
        1, "node", phase, 0, 2, "awg", "e", 1, null, null, null, null, null, Instant.EPOCH,
    )

    private fun status(status: SystemStatus, reconnecting: Boolean = false, failure: Boolean = false,
                       preparing: Boolean = false, orb: String? = null) =
        SessionWord.status(reconnecting, failure, redialInFlight = false, preparing, status, orb)

    @Test
    fun theStatusLineSpeaksInItsOrder() {
        // A reconnect wins while the system connection moves; a shown failure drops it.
        assertEquals("reconnecting", status(SystemStatus.Connecting, reconnecting = true, preparing = true))
        assertEquals("connecting", status(SystemStatus.Disconnected, reconnecting = true, failure = true, preparing = true))
        assertEquals("error", status(SystemStatus.Disconnected, failure = true))
        // Up, the orb's word speaks before the system's own.
        assertEquals("testing", status(SystemStatus.Connected, preparing = true, orb = "testing"))
        assertEquals("connected", status(SystemStatus.Connected))
        assertEquals("connecting", status(SystemStatus.Reasserting))
        assertEquals("disconnected", status(SystemStatus.Invalid))
        // The panel's headline reads the status line, a teardown's before a connect's.
        assertEquals("Disconnecting…", ConnectHero.headline(status(SystemStatus.Disconnecting)))
    }

    @Test
    fun theOrbSpeaksOnlyOverAnUpConnection() {
        val waiting = report(FleetSessionReport.Phase.WaitingForNetwork)
        assertEquals("reconnecting, waiting for network", SessionWord.orb(waiting, false, SystemStatus.Reasserting))
        assertNull(SessionWord.orb(waiting, false, SystemStatus.Connecting))
        assertNull(SessionWord.orb(waiting, true, SystemStatus.Connected))
        assertNull(SessionWord.orb(report(FleetSessionReport.Phase.Connected), false, SystemStatus.Connected))
    }
}
