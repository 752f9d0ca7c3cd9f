package com.valsalia.android.servers

import com.valsalia.android.tunnel.TunnelState
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class UsageLedgerFileTest {
    private var now = Instant.ofEpochSecond(1_000)

    @Test
    fun aRunningSessionIsCreditedOnceAcrossProcesses() = runBlocking {
        val file = File(Files.createTempDirectory("usage").toFile(), "node-usage.json")
        val up = TunnelState.Connected(serverID = 7, place = "NL", name = "A", since = now.toEpochMilli())
        val first = UsageLedgerFile(file) { now }
        first.observe(up)
        now = now.plusSeconds(30)
        first.creditRunning()
        assertEquals(mapOf(7L to 30.seconds), first.seconds.first())
        // A new process finds the same session still up: it resumes from the watermark.
        val second = UsageLedgerFile(file) { now }
        second.observe(up)
        now = now.plusSeconds(10)
        second.observe(TunnelState.Disconnected(since = now.toEpochMilli()))
        now = now.plusSeconds(100)
        second.creditRunning()
        assertEquals(mapOf<Long, Duration>(7L to 40.seconds), second.seconds.first())
    }
}
