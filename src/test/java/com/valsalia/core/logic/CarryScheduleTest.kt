package com.valsalia.core.logic

import com.valsalia.core.engines.NodeCarryEngine
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** When the carry sweep runs again, and how long it may take. */
class CarryScheduleTest {
    private val now = Instant.parse("2026-01-01T12:00:00Z")
    private fun decide(lastAgoMinutes: Long, lastAsn: Long?, provider: Long?, force: Boolean = false,
                       cutShort: Boolean = false, retried: Boolean = false, offScreen: Boolean = false) =
        NodeSweepPolicy.decide(
            force, firstOfThisLaunch = false, running = false,
            last = NodeSweepPolicy.Last(now.minusSeconds(lastAgoMinutes * 60), lastAsn),
            lastWasCutShort = cutShort, cutShortAlreadyRetried = retried,
            offScreenWithNoTime = offScreen, provider = provider, now = now,
        )

    @Test
    fun aSweepIsRepeatedWhenItIsStaleOnAnotherNetworkOrCutShort() {
        assertFalse(decide(59, 100, 100).shouldSweep)
        assertEquals("the last sweep is 60 min old", decide(60, 100, 100).reason)
        assertEquals("the provider changed from AS100 to AS200", decide(5, 100, 200).reason)
        assertEquals(NodeSweepPolicy.providerUnknownReason, decide(5, 100, null).reason)
        assertEquals(NodeSweepPolicy.cutShortReason, decide(5, 100, 100, cutShort = true).reason)
        assertFalse(decide(5, 100, 100, cutShort = true, retried = true).shouldSweep)
        assertEquals("Refresh", decide(5, 100, 100, force = true).reason)
        assertFalse(decide(500, 100, 100, force = true, offScreen = true).shouldSweep)
    }

    @Test
    fun theBudgetIsOneWorstNodePerWaveOfLanes() {
        val node = NodeCarryEngine.worstNode
        assertEquals(node * 3, NodeCarryEngine.budget(10, 4))
        assertEquals(node, NodeCarryEngine.budget(0, 9))
        assertEquals(NodeCarryEngine.worstNode(3) * 2, NodeCarryEngine.budget(5, 3, heavyWidth = 3))
    }
}
