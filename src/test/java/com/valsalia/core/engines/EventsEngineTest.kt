package com.valsalia.core.engines

import com.valsalia.core.models.DeviceEvent
import com.valsalia.core.models.EventsResponse
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class EventsEngineTest {
    @Test
    fun theCursorOnlyMovesOnAnAnswerAndFailuresBackOff() = runBlocking {
        val asked = mutableListOf<Long?>()
        val waits = mutableListOf<Duration>()
        val replies = ArrayDeque<() -> EventsResponse>()
        repeat(6) { replies.add { throw IOException("down") } }
        replies.add { EventsResponse(7, emptyList()) }
        replies.add { EventsResponse(3, listOf(DeviceEvent(1, DeviceEvent.serversChangedType))) }
        replies.add { EventsResponse(9, listOf(DeviceEvent(2, DeviceEvent.revokedType))) }
        val engine = EventsEngine(every = 30.seconds, clock = { waits += it }) { cursor ->
            asked += cursor
            replies.removeFirst()()
        }
        val heard = mutableListOf<String>()
        engine.onRecovered = { heard += "recovered" }
        engine.onServersChanged = { heard += "servers" }
        engine.onRevoked = { heard += "revoked" }

        repeat(8) { engine.tickOnce() }
        assertEquals(listOf(5, 10, 20, 40, 60, 60).map { it.seconds }, waits)
        assertEquals(listOf(null, null, null, null, null, null, null, 7L), asked)
        // A lower cursor in a reply does not move it back.
        assertEquals(7L, engine.cursor)
        assertFalse(engine.tickOnce())
        assertEquals(listOf("recovered", "servers", "revoked"), heard)
    }
}
