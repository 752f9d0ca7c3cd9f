package com.valsalia.android.tunnel

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeasureDeskTest {
    private var session: MeasureSession? = MeasureSession(7, "awg", "wifi", null, null, handle = 3)
    private val cancelled = mutableListOf<String>()
    private val fetchStarted = CountDownLatch(1)
    private val fetchMayEnd = CountDownLatch(1)

    private val dialer = object : TunnelDialer {
        override fun ping(requestJson: String) = """{"rtt_ms":[12.5,null],"phase":"done"}"""
        override fun fetch(requestJson: String): String {
            fetchStarted.countDown()
            fetchMayEnd.await(5, TimeUnit.SECONDS)
            return """{"answered":true,"status_code":204,"phase":"done","resolved_ip":"","total_ms":40}"""
        }
        override fun progress(id: String) = """{"bytes":10,"ms":5,"known":true}"""
        override fun cancel(id: String): Boolean { synchronized(cancelled) { cancelled += id }; fetchMayEnd.countDown(); return true }
        override fun transfer(requestJson: String) = """{"bytes":0,"ms":0}"""
        override fun lookup(requestJson: String) = """{"answered":true,"resolved":true,"rcode":"NOERROR","addresses":2}"""
    }

    private val taps = object : MeasureTaps { override fun measureSession() = session }
    private val desk = MeasureDesk(taps, dialer, { 0L }, { _, _ -> AutoCloseable {} })

    private fun answer(admission: MeasureDesk.Admission) = (admission as MeasureDesk.Admission.Answer).answer
    private fun run(admission: MeasureDesk.Admission) = desk.run(admission as MeasureDesk.Admission.Run)

    @Test
    fun admitsInTheCurrentSessionAndRefusesOtherwise() {
        val ping = run(desk.admit(MeasureDesk.Asker.WATCH, 1, MeasureQuestion.Ping("https://1.1.1.1/", 2, 100, 7)))
        assertEquals(MeasureAnswer.Measured(7L, PingResult(listOf(12.5, null), "done")), ping)
        assertEquals(MeasureRefusal.SessionChanged, (answer(desk.admit("app", 2, MeasureQuestion.Lookup("a.example", 6))) as MeasureAnswer.Refused).why)
        // One transfer at a time.
        val transfer = MeasureQuestion.Transfer(TransferDirection.Down, "https://t.example/", 1, 1000, 5000, 0)
        desk.admit("app", 3, transfer) as MeasureDesk.Admission.Run
        assertEquals(MeasureRefusal.Busy, (answer(desk.admit("app", 4, transfer)) as MeasureAnswer.Refused).why)
        session = null
        assertEquals(MeasureRefusal.NoSession, (answer(desk.admit("app", 5, MeasureQuestion.Session)) as MeasureAnswer.Refused).why)
        assertEquals(MeasureRefusal.NoSession to null, desk.witnessRefusal())
        val noDialer = MeasureDesk(taps, null, { 0L }, { _, _ -> AutoCloseable {} })
        assertEquals(MeasureRefusal.NotInThisBuild, (answer(noDialer.admit("app", 6, MeasureQuestion.Lookup("a.example", 0))) as MeasureAnswer.Refused).why)
    }

    @Test
    fun aCancelledQuestionIsCalledOffAtTheDialerAndAnsweredAsCancelled() {
        val queued = desk.admit("app", 1, MeasureQuestion.Lookup("a.example", 0))
        desk.cancel("app", MeasureAsks.CANCEL_ALL)
        assertEquals(MeasureAnswer.Refused(MeasureRefusal.Cancelled, 7), run(queued))

        val fetch = desk.admit("app", 2, MeasureQuestion.Fetch(MeasureTarget.Witness, 7))
        var answer: MeasureAnswer<*>? = null
        val worker = thread { answer = run(fetch) }
        assertTrue(fetchStarted.await(5, TimeUnit.SECONDS))
        desk.cancel("other", 2)
        assertTrue(synchronized(cancelled) { cancelled.isEmpty() })
        desk.cancel("app", 2)
        worker.join(5_000)
        assertEquals(1, cancelled.size)
        assertEquals(MeasureAnswer.Refused(MeasureRefusal.Cancelled, 7), answer)
    }
}
