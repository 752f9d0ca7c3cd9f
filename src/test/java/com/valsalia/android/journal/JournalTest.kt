package com.valsalia.android.journal

import android.app.Application
import com.valsalia.core.logic.ActivityLog
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JournalTest {
    @Test
    fun theTapeTurnsAFullHalfOverAndReadsTheOlderHalfFirst() {
        val dir = Files.createTempDirectory("journal").toFile()
        val tape = JournalTape(dir, ActivityLog.Source.App, 200, {}, {}, {})
        val start = Instant.ofEpochSecond(1_000)
        repeat(12) { tape.append("line $it ${"x".repeat(20)}", start.plusSeconds(it * 60L)) }
        val current = java.io.File(dir, JournalTape.fileName(ActivityLog.Source.App, older = false))
        assertTrue(current.length() <= 200)
        val lines = JournalTape.lines(dir, ActivityLog.Source.App)
        // Only the two halves are kept: the oldest lines are gone, the rest stay in order.
        assertTrue(lines.size in 2 until 12)
        assertTrue(lines.last().endsWith("line 11 ${"x".repeat(20)}"))
        assertEquals(lines.map { it.substringBefore('|').toLong() }.sorted(), lines.map { it.substringBefore('|').toLong() })
    }

    @Test
    fun aDocumentOverItsCapLeavesTheOldestLinesOut() {
        val entries = (0 until 200).map {
            ActivityLog.Entry(Instant.ofEpochSecond(1_000L + it), ActivityLog.Source.App, "entry $it ${"y".repeat(40)}")
        }
        val text = JournalDocument.of(entries, now = Instant.ofEpochSecond(2_000), timeZone = ZoneOffset.UTC, limit = 2_000)
        assertTrue(text.codePointCount(0, text.length) <= 2_000)
        assertTrue(text.contains("trimmed: the oldest"))
        assertTrue(text.contains("entry 199") && !text.contains("entry 0 "))
    }
}
