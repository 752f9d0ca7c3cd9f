/*
 * Hands out one lazily created TunnelMeasures per epoch and refuses, as Closed, any request whose
 * captured epoch no longer matches after close() bumps it. Every request except progress goes
 * through asked, which holds one of MAX_IN_FLIGHT permits per attempt and retries TooSoon or Busy
 * refusals and, once, a NetworkChanged result. witness adds a mutex, a WITNESS_EVERY_MS spacing
 * and a shared cache, turns the fetch answer into a Witnessed, and records in carriedAt which link
 * and route session last carried. close() clears the cached witness state and stops and closes the
 * old measures outside the lock.
 */
package com.valsalia.android.ui.measure

import android.os.SystemClock
import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.tunnel.MeasureRefusal
import com.valsalia.android.tunnel.MeasureSessionFacts
import com.valsalia.android.tunnel.MeasureTarget
import com.valsalia.android.tunnel.PingResult
import com.valsalia.android.tunnel.TransferDirection
import com.valsalia.android.tunnel.TransferProgress
import com.valsalia.android.tunnel.TransferResult
import com.valsalia.android.tunnel.TunnelFailure
import com.valsalia.android.tunnel.TunnelFetchResult
import com.valsalia.android.tunnel.TunnelLookupResult
import com.valsalia.core.coreJson
import com.valsalia.core.models.PublicPlace
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.decodeFromString

class TunnelMeasureLine(
    private val newMeasures: () -> TunnelMeasures,
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
    private val probeLog: (String) -> Unit = { msg -> Log.i(TAG, msg) },
) {
    // The link of the measures in use, the route session asked for, and the nowMs() time at which
    // a witness answer carried.
    private class Carried(val link: Int, val session: Long, val at: Long)
    private var measures: TunnelMeasures? = null
    private val lock = Any()
    private val slots = Semaphore(MAX_IN_FLIGHT)
    private val witnessLock = Mutex()
    // Only close() raises this, under lock; callers capture it as since or mine, and any mismatch
    // makes their request come back Closed.
    @Volatile private var epoch = 0
    @Volatile private var lastWitness: Pair<Long, Witnessed>? = null
    // The witnessBegun count of the ask that produced lastWitness; the cache is used only while
    // this equals witnessBegun.
    @Volatile private var lastWitnessOf = 0L
    @Volatile private var witnessBegun = 0L
    @Volatile private var witnessAnswered = 0L
    @Volatile private var witnessAskedAt: Long? = null
    @Volatile private var carriedAt: Carried? = null
    // For example, with 3 permits free this reports 1.
    val inFlight: Int get() = MAX_IN_FLIGHT - slots.availablePermits

    // Carried at 10_000 with now 11_500 and window 2_000 gives 1_500 ≤ 2_000, so true; a carried
    // record from other measures or another route session gives false.
    fun carriedWithin(routeSession: Long, window: Long): Boolean {
        val carried = carriedAt ?: return false
        val line = synchronized(lock) { measures }
        if (line == null || carried.link != line.link || carried.session != routeSession) return false
        return nowMs() - carried.at <= window
    }

    val epochNow: Int get() = epoch

    suspend fun session(since: Int = epoch): MeasureAnswer<MeasureSessionFacts> =
        measuresOf(since)?.session() ?: MeasureAnswer.Refused(MeasureRefusal.Closed)

    suspend fun witness(routeSession: Long, since: Int = epoch): Witnessed {
        // Taken before waiting for the lock, so an answer that lands meanwhile can be shared.
        val now = nowMs()
        // Compared later: if it has grown by the time the lock is held, another caller's ask
        // finished while this one waited.
        val answeredBefore = witnessAnswered
        return witnessLock.withLock {
            // An ask that ended by exception leaves witnessBegun ahead of lastWitnessOf, which
            // stops the cache from being reused.
            val cached = lastWitness.takeIf { lastWitnessOf == witnessBegun }
            val askedAt = witnessAskedAt
            if (cached != null && cached.first == routeSession) {
                // With askedAt 5_000 and now 6_200, 1_200 < 2_000, so the cached answer for the
                // same route session is returned without asking.
                if (witnessAnswered > answeredBefore || (askedAt != null && now - askedAt < WITNESS_EVERY_MS)) {
                    return@withLock cached.second
                }
            }
            if (askedAt != null) {
                // With askedAt 5_000 and nowMs() 6_500, this pauses 500 ms, keeping asks at least
                // WITNESS_EVERY_MS apart.
                val wait = askedAt + WITNESS_EVERY_MS - nowMs()
                if (wait > 0) pause(wait)
            }
            // Checked after the pause because close() may have run during it.
            if (epoch != since) return@withLock Witnessed.Interrupted("Closed")
            witnessAskedAt = nowMs()
            witnessBegun += 1
            val begun = witnessBegun
            var lineAtAsk = NO_LINK
            val answer = asked("witness", since) { line ->
                lineAtAsk = line.link
                line.fetch(MeasureTarget.Witness, routeSession)
            }
            val result = answer.witnessed()
            // The epoch check keeps a close() that ran during the fetch, and cleared carriedAt,
            // from having it set again for the old measures.
            if (result.carries && epoch == since) carriedAt = Carried(lineAtAsk, routeSession, nowMs())
            lastWitness = routeSession to result
            lastWitnessOf = begun
            witnessAnswered += 1
            probeLog("measure line: the witness — ${kindOf(result)}")
            result
        }
    }

    suspend fun site(targetID: Long, url: String, routeSession: Long): MeasureAnswer<TunnelFetchResult> =
        asked("site target=$targetID", epoch) { it.fetch(MeasureTarget.Site(targetID, url), routeSession) }

    suspend fun lookup(name: String, routeSession: Long): MeasureAnswer<TunnelLookupResult> =
        asked("lookup", epoch) { it.lookup(name, routeSession) }

    suspend fun transfer(
        direction: TransferDirection,
        url: String,
        streams: Int,
        budgetBytes: Long,
        timeoutMs: Long,
        routeSession: Long,
        since: Int = epoch,
        onStarted: (Int) -> Unit,
    ): MeasureAnswer<TransferResult> =
        asked("transfer ${direction.word}", since, TRANSFER_WAITS) {
            // Transfers get TRANSFER_WAITS (8) retries for TooSoon or Busy instead of MAX_WAITS
            // (4).
            it.transfer(direction, url, streams, budgetBytes, timeoutMs, routeSession, onStarted)
        }

    suspend fun progress(transferId: Int, routeSession: Long, since: Int = epoch): MeasureAnswer<TransferProgress> {
        // Neither creates measures nor takes a permit, so it is refused while no measures exist
        // for this epoch.
        val line = synchronized(lock) { if (epoch == since) measures else null }
            ?: return MeasureAnswer.Refused(MeasureRefusal.Closed)
        return line.progress(transferId, routeSession)
    }

    suspend fun ping(url: String, count: Int, spacingMs: Long, routeSession: Long, since: Int = epoch): MeasureAnswer<PingResult> =
        asked("ping", since) { it.ping(url, count, spacingMs, routeSession) }

    // Reaches only the current measures and does nothing when there are none.
    fun stopTransfer(transferId: Int) {
        synchronized(lock) { measures }?.stopTransfer(transferId)
    }

    fun stopNow() {
        synchronized(lock) { measures }?.stopNow()
    }

    fun close() {
        // Raising the epoch and dropping the measures together under lock means no request can be
        // given the old instance under the new epoch.
        val old = synchronized(lock) {
            epoch += 1
            measures.also { measures = null }
        }
        lastWitness = null
        carriedAt = null
        if (old == null) return
        old.stopNow()
        old.close()
    }

    private fun measuresOf(mine: Int): TunnelMeasures? = synchronized(lock) {
        // Creation happens under the lock, so concurrent callers in one epoch share a single
        // instance.
        if (epoch != mine) null else (measures ?: newMeasures().also { measures = it })
    }

    // Retries refusals for being too soon or busy up to `waits` times, and a network change once.
    private suspend fun <T> asked(
        what: String,
        mine: Int,
        waits: Int = MAX_WAITS,
        ask: suspend (TunnelMeasures) -> MeasureAnswer<T>?,
    ): MeasureAnswer<T> {
        var waited = 0
        var roadAnswered = false
        while (true) {
            // The permit covers one attempt only and is released before any pause, so waiting
            // retries do not count in inFlight.
            val answer = slots.withPermit {
                measuresOf(mine)?.let { ask(it) }
            } ?: return MeasureAnswer.Refused(MeasureRefusal.Closed)
            // TooSoon and Busy share one waited count: with MAX_WAITS 4 there are at most five
            // attempts, and a TooSoon with retryAfterMs 300 pauses 350 ms.
            if (answer is MeasureAnswer.Refused && waited < waits) {
                when (answer.why) {
                    MeasureRefusal.TooSoon -> {
                        waited += 1
                        probeLog("measure line: $what — too soon, asked again in ${answer.retryAfterMs} ms")
                        pause(answer.retryAfterMs + RHYTHM_MARGIN_MS)
                        continue
                    }
                    MeasureRefusal.Busy -> {
                        waited += 1
                        probeLog("measure line: $what — the desk is busy, asked again in $BUSY_PAUSE_MS ms")
                        pause(BUSY_PAUSE_MS)
                        continue
                    }
                    else -> Unit
                }
            }
            // A NetworkChanged result is asked again once; the second answer is returned whatever
            // it holds.
            if (roadAnswered || answer !is MeasureAnswer.Measured) return answer
            if (failureOf(answer.result) != TunnelFailure.NetworkChanged) return answer
            (answer.result as? TunnelFetchResult)?.body?.fill(0)
            probeLog("measure line: $what — the road moved under it, measured again")
            roadAnswered = true
        }
    }

    private fun MeasureAnswer<TunnelFetchResult>.witnessed(): Witnessed = when (this) {
        is MeasureAnswer.Refused ->
            NotMeasured.of(why)?.let { Witnessed.Off(it) } ?: Witnessed.Interrupted(why.name)
        is MeasureAnswer.Measured -> {
            val r = result
            val body = r.body
            try {
                // Interrupting failures are checked first, then an unanswered fetch; only a 2xx
                // answer with a body is read for a place.
                when {
                    r.failure == TunnelFailure.SessionEnded ||
                        r.failure == TunnelFailure.Cancelled ||
                        r.failure == TunnelFailure.NetworkChanged -> Witnessed.Interrupted(r.failure.word)
                    !r.answered -> Witnessed.Silent(r.failure)
                    r.statusCode in 200..299 && body != null -> place(body)?.let { Witnessed.Place(it) }
                        ?: Witnessed.Answered(r.statusCode)
                    else -> Witnessed.Answered(r.statusCode)
                }
            } finally {
                // Runs on every branch, so the body is zeroed once it has been read.
                body?.fill(0)
            }
        }
    }

    private fun place(body: ByteArray): PublicPlace? = try {
        // Serialization failures arrive as RuntimeException; only the exception's class name is
        // logged, never the body.
        coreJson.decodeFromString<PublicPlace>(body.decodeToString())
    } catch (reason: RuntimeException) {
        log("measure line: the witness's answer did not read (${reason.javaClass.simpleName})")
        null
    }

    // Only fetch and lookup results carry a failure, so no other answer is retried for a network
    // change.
    private fun failureOf(result: Any?): TunnelFailure? = when (result) {
        is TunnelFetchResult -> result.failure
        is TunnelLookupResult -> result.failure
        else -> null
    }

    companion object {
        const val WITNESS_EVERY_MS = 2_000L
        const val MAX_IN_FLIGHT = 4
        const val MAX_WAITS = 4
        const val TRANSFER_WAITS = 8
        const val BUSY_PAUSE_MS = 250L
        const val RHYTHM_MARGIN_MS = 50L
        private const val TAG = "ValsaLiaUI"
        private const val NO_LINK = -1

        /**
         * Short wording of each Witnessed case, used in the probe log after every witness ask.
         */
        internal fun kindOf(witnessed: Witnessed): String = when (witnessed) {
            is Witnessed.Place -> "answered, a place"
            is Witnessed.Answered -> "answered ${witnessed.status}, no place"
            is Witnessed.Silent -> "nothing came back (${witnessed.failure?.word ?: "no reason"})"
            is Witnessed.Off -> "not measured (${witnessed.why.name})"
            is Witnessed.Interrupted -> "interrupted (${witnessed.why})"
        }
    }
}
