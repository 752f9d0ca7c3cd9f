package com.valsalia.core.engines

import com.valsalia.core.models.BlockDiagnosis
import com.valsalia.core.models.BlockDiagnosis.Reach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class BlockProbeTest {
    private val asked = mutableListOf<String>()

    private fun probe(name: List<Reach>, sibling: Reach, lookup: BlockDiagnosis.Lookup = BlockDiagnosis.Lookup.MatchesExpected(listOf("a"))): BlockProbe {
        val names = ArrayDeque(name)
        return BlockProbe(
            lookup = { asked += "lookup"; lookup },
            name = { asked += "name"; names.removeFirst() to "" },
            address = { asked += "address"; Reach.Reachable to "" },
            sibling = { asked += "sibling"; sibling to "" },
            control = { asked += "control"; BlockDiagnosis.Control.Open to "" },
        )
    }

    @Test
    fun anUnreachableAnswerIsAskedOnceMoreBeforeTheVerdict() = runBlocking {
        val d = probe(listOf(Reach.Unreachable, Reach.Unreachable), Reach.Reachable).run(BlockProbe.Path(true, true))
        assertEquals(BlockDiagnosis.Verdict.NameBlocked, d.verdict)
        assertEquals(2, asked.count { it == "name" })
        assertEquals(BlockDiagnosis.Verdict.Reachable,
            probe(listOf(Reach.Unreachable, Reach.Reachable), Reach.Reachable).run(BlockProbe.Path(true, true)).verdict)
    }

    @Test
    fun withoutIPv4OrAPhysicalRoadLessIsAsked() = runBlocking {
        val noV4 = probe(listOf(Reach.Unreachable, Reach.Unreachable), Reach.Reachable).run(BlockProbe.Path(true, false))
        assertEquals(BlockDiagnosis.Verdict.CentralBlocked, noV4.verdict)
        assertEquals(0, asked.count { it == "address" })
        asked.clear()
        assertEquals(BlockDiagnosis.Verdict.Undetermined,
            probe(listOf(Reach.Reachable), Reach.Reachable).run(BlockProbe.Path(false, true)).verdict)
        assertEquals(emptyList<String>(), asked)
        assertEquals(BlockDiagnosis.Verdict.DnsBlocked,
            probe(listOf(Reach.Unreachable, Reach.Unreachable), Reach.Reachable, BlockDiagnosis.Lookup.NoAnswer("")).run(BlockProbe.Path(true, true)).verdict)
    }
}
