package com.valsalia.core.engines

import com.valsalia.core.client.CentralClient
import com.valsalia.core.logic.NodeCarryUnit
import com.valsalia.core.models.PhoneOrigin
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Carry results waiting to be reported to Central. A batch is queued only while reporting is allowed and the device
 * is signed in; batches leave in order when [flush] is asked, one drain at a time, run through [spawn]. A batch
 * Central did not receive is asked again after [wait]; one Central refused, or one of an account that signed out,
 * is dropped.
 */
class CarryReportQueue(
    private val send: suspend (Batch) -> Sent,
    private val canReport: () -> Boolean,
    private val signedIn: () -> Boolean,
    private val note: (String) -> Unit,
    private val spawn: (suspend () -> Unit) -> Any,
    private val wait: suspend (Duration) -> Unit = { delay(it) },
) {
    data class Batch(
        val units: List<NodeCarryUnit>,
        val sweepID: String,
        val networkType: String,
        val origin: PhoneOrigin?,
    )

    /** What one send came to, and how many result rows it carried. */
    data class Sent(val outcome: CentralClient.ReportOutcome, val units: Long)

    private val lock = Any()
    private val pending = ArrayDeque<Batch>()
    private var draining = false
    private var sentUnits = 0L

    /** Result rows Central took since the last [newSweep]. */
    val sent: Long
        get() = synchronized(lock) { sentUnits }

    fun newSweep() = synchronized(lock) { sentUnits = 0L }

    fun enqueueAll(units: List<NodeCarryUnit>, sweepID: String, networkType: String, origin: PhoneOrigin?) {
        if (units.isEmpty() || !signedIn()) return
        if (!canReport()) {
            note("carry: stays on this device \u2014 sharing is off")
            return
        }
        synchronized(lock) { pending.addLast(Batch(units, sweepID, networkType, origin)) }
    }

    /** Starts sending what is queued, unless a drain is already under way. */
    fun flush() {
        val start = synchronized(lock) {
            if (draining || pending.isEmpty()) false else { draining = true; true }
        }
        if (start) spawn { drain() }
    }

    /** Drops everything queued (the account went). */
    fun clear() = synchronized(lock) { pending.clear() }

    private suspend fun drain() {
        var misses = 0
        var released = false
        try {
            while (true) {
                val batch = synchronized(lock) {
                    pending.firstOrNull() ?: run { draining = false; released = true; null }
                } ?: return
                if (!signedIn()) return clear()
                val sent = send(batch)
                when (val outcome = sent.outcome) {
                    is CentralClient.ReportOutcome.Delivered -> {
                        misses = 0
                        settle(batch, sent.units)
                        if (outcome.refused.isNotEmpty()) {
                            note("carry: Central took ${outcome.landed} rows and refused ${outcome.refused.size}")
                        }
                    }
                    is CentralClient.ReportOutcome.Refused -> {
                        settle(batch, 0L)
                        note("carry: Central refused a report (${outcome.status}) \u2014 it is dropped")
                    }
                    CentralClient.ReportOutcome.NotReached -> {
                        misses++
                        if (misses >= attempts) {
                            note("carry: Central was not reached $attempts times \u2014 the reports wait for the next pass")
                            return
                        }
                        wait(retryAfter * misses)
                    }
                }
            }
        } finally {
            if (!released) synchronized(lock) { draining = false }
        }
    }

    /** Takes [batch] off the head of the queue, unless [clear] already did. */
    private fun settle(batch: Batch, units: Long) = synchronized(lock) {
        if (pending.firstOrNull() === batch) {
            pending.removeFirst()
            sentUnits += units
        }
    }

    companion object {
        /** Sends that miss Central before a drain gives up until the next flush. */
        const val attempts = 3
        /** The first wait after a miss; each further miss waits one more step. */
        val retryAfter: Duration = 30.seconds
    }
}
