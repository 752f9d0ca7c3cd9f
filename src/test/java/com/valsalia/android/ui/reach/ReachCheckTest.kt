package com.valsalia.android.ui.reach

import com.valsalia.core.models.BlockDiagnosis
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** A failed list asks the road once a minute at most, one probe at a time, and logs what it found. */
class ReachCheckTest {
    private val cut = BlockDiagnosis(
        BlockDiagnosis.Control.Open,
        BlockDiagnosis.Lookup.NoAnswer("timeout"),
        BlockDiagnosis.Reach.Unreachable,
        BlockDiagnosis.Reach.Reachable,
        BlockDiagnosis.Reach.Reachable,
    )

    @Test fun probesAreThrottledAndSingleFlight() = runBlocking {
        var clock = 10_000L
        var probes = 0
        val gate = CompletableDeferred<Unit>()
        val log = mutableListOf<String>()
        val check = ReachCheck(this, probe = { probes++; gate.await(); cut }, now = { clock }, log = { log += it })

        val first = async(start = CoroutineStart.UNDISPATCHED) { check.run() }
        check.run()
        gate.complete(Unit)
        first.await()
        assertEquals(1, probes)
        assertEquals(listOf(cut.logLine, cut.evidenceLine), log)

        clock = 69_999L
        check.run()
        assertEquals(1, probes)
        clock = 70_000L
        check.run()
        assertEquals(2, probes)
    }
}
