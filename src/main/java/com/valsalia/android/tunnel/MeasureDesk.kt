package com.valsalia.android.tunnel

import com.valsalia.core.config.EgressWitness
import com.valsalia.core.coreJson
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Rules on each measurement question asked in the tunnel's process: answers what it can at once
 * ([Admission.Answer]), and admits the rest to [run] on the session [taps] gives, through
 * [dialer]. A route the session does not carry is refused as [MeasureRefusal.OutsideTunnel],
 * judged by [MeasureRoutes]. Each run is bounded by a watchdog armed through [later].
 */
internal class MeasureDesk(
    private val taps: MeasureTaps,
    private val dialer: TunnelDialer?,
    private val now: () -> Long,
    private val later: (Long, () -> Unit) -> AutoCloseable,
) {
    /** The askers inside the tunnel's process; other askers are known by their binder. */
    enum class Asker { WATCH }

    sealed class Admission {
        class Answer(val answer: MeasureAnswer<*>) : Admission()

        /** An admitted question, to be handed to [run] once. */
        class Run internal constructor(
            internal val asker: Any,
            internal val id: Int,
            internal val question: MeasureQuestion,
            internal val session: MeasureSession,
        ) : Admission() {
            @Volatile internal var cancelled = false
            /** The dialer's id of the request, once it is sent. */
            @Volatile internal var sent: String? = null
        }
    }

    private val lock = Any()
    private val running = LinkedHashMap<Pair<Any, Int>, Admission.Run>()
    private val serial = AtomicLong()

    fun admit(asker: Any, id: Int, question: MeasureQuestion): Admission {
        val session = taps.measureSession()
        if (question is MeasureQuestion.Session) {
            session ?: return refuse(MeasureRefusal.NoSession)
            val refusal = if (dialer == null) MeasureRefusal.NotInThisBuild else null
            return Admission.Answer(
                MeasureAnswer.Measured(session.number, MeasureSessionFacts(session.engine, session.road, refusal))
            )
        }
        dialer ?: return refuse(MeasureRefusal.NotInThisBuild)
        session ?: return refuse(MeasureRefusal.NoSession)
        // A question asked in another session than the current one is refused; 0 asks in any.
        if (question.session != 0L && question.session != session.number) {
            return refuse(MeasureRefusal.SessionChanged, session.number)
        }
        if (question is MeasureQuestion.Progress) return Admission.Answer(progress(asker, question, session))
        offTunnel(hostOf(question), session)?.let {
            return Admission.Answer(MeasureAnswer.Refused(MeasureRefusal.OutsideTunnel, session.number, offTunnel = it))
        }
        synchronized(lock) {
            // One transfer at a time, and at most MAX_RUNNING questions in flight.
            val busy = running.size >= MAX_RUNNING ||
                (question is MeasureQuestion.Transfer && running.values.any { it.question is MeasureQuestion.Transfer })
            if (busy) return refuse(MeasureRefusal.Busy, session.number)
            return Admission.Run(asker, id, question, session).also { running[asker to id] = it }
        }
    }

    /** Runs an admitted question to its answer; a cancelled or outlived one is refused. */
    fun run(job: Admission.Run): MeasureAnswer<*> {
        val dialer = dialer ?: return MeasureAnswer.Refused(MeasureRefusal.NotInThisBuild)
        val number = job.session.number
        val requestID = "m$number-${serial.incrementAndGet()}"
        val watchdog: AutoCloseable
        synchronized(lock) {
            if (job.cancelled) return finish(job, MeasureAnswer.Refused(MeasureRefusal.Cancelled, number))
            job.sent = requestID
            watchdog = later(boundMs(job.question) + WATCHDOG_MARGIN_MS) { dialer.cancel(requestID) }
        }
        val request = request(requestID, job.question, job.session)
        val result: Any = try {
            when (job.question) {
                is MeasureQuestion.Fetch -> fetchOf(dialer.fetch(request))
                is MeasureQuestion.Lookup -> lookupOf(dialer.lookup(request))
                is MeasureQuestion.Transfer -> transferOf(dialer.transfer(request))
                is MeasureQuestion.Ping -> pingOf(dialer.ping(request))
                else -> return finish(job, MeasureAnswer.Refused(MeasureRefusal.BadQuestion, number))
            }
        } finally {
            watchdog.close()
        }
        val answer = when {
            job.cancelled -> MeasureAnswer.Refused(MeasureRefusal.Cancelled, number)
            taps.measureSession()?.number != number -> MeasureAnswer.Refused(MeasureRefusal.SessionChanged, number)
            // A fetch whose name resolved to an address the session leaves outside is not an answer.
            result is TunnelFetchResult && result.resolvedIP.isNotEmpty() &&
                offTunnel(result.resolvedIP, job.session) != null -> {
                result.body?.fill(0)
                MeasureAnswer.Refused(MeasureRefusal.OutsideTunnel, number, offTunnel = offTunnel(result.resolvedIP, job.session))
            }
            else -> MeasureAnswer.Measured(number, result)
        }
        return finish(job, answer)
    }

    /** Calls off [asker]'s question [id], or all of its questions for [MeasureAsks.CANCEL_ALL]. */
    fun cancel(asker: Any, id: Int) = callOff { (who, number) -> who == asker && (id == MeasureAsks.CANCEL_ALL || number == id) }

    fun cancelAll() = callOff { true }

    /** Why a witness fetch would be refused in the current session, or null when it would be asked. */
    fun witnessRefusal(): Pair<MeasureRefusal, OffTunnel?>? {
        if (dialer == null) return MeasureRefusal.NotInThisBuild to null
        val session = taps.measureSession() ?: return MeasureRefusal.NoSession to null
        return offTunnel(EgressWitness.address, session)?.let { MeasureRefusal.OutsideTunnel to it }
    }

    private fun callOff(which: (Pair<Any, Int>) -> Boolean) {
        val sent = synchronized(lock) {
            running.filterKeys(which).values.onEach { it.cancelled = true }.mapNotNull { it.sent }
        }
        sent.forEach { dialer?.cancel(it) }
    }

    private fun finish(job: Admission.Run, answer: MeasureAnswer<*>): MeasureAnswer<*> {
        synchronized(lock) { if (running[job.asker to job.id] === job) running.remove(job.asker to job.id) }
        return answer
    }

    private fun progress(asker: Any, question: MeasureQuestion.Progress, session: MeasureSession): MeasureAnswer<*> {
        val transfer = synchronized(lock) { running[asker to question.transferId] }
        val sent = transfer?.sent ?: return MeasureAnswer.Measured(session.number, TransferProgress(0, 0, known = false))
        val reply = fields(dialer!!.progress(sent))
        return MeasureAnswer.Measured(
            session.number,
            TransferProgress(reply.long(TunnelMessenger.KEY_BYTES), reply.long(TunnelMessenger.KEY_MS), reply.bool(TunnelMessenger.KEY_KNOWN)),
        )
    }

    /** Why traffic to a literal [host] leaves outside [session], judged on its routes; null for a name. */
    private fun offTunnel(host: String?, session: MeasureSession): OffTunnel? {
        if (host == null || (!isIPv4Literal(host) && !host.contains(':'))) return null
        val routes = session.routes ?: return null
        val policy = session.policy ?: return null
        return MeasureRoutes.judge(host, routes, policy)
    }

    private fun hostOf(question: MeasureQuestion): String? = when (question) {
        is MeasureQuestion.Fetch -> urlOf(question.target).substringAfter("://").substringBefore('/').substringBefore(':')
        is MeasureQuestion.Transfer -> question.url.substringAfter("://").substringBefore('/').substringBefore(':')
        is MeasureQuestion.Ping -> question.url.substringAfter("://").substringBefore('/').substringBefore(':')
        else -> null
    }

    private fun urlOf(target: MeasureTarget): String = when (target) {
        MeasureTarget.Witness -> EgressWitness.carryRequest.url.toString()
        MeasureTarget.FallbackWitness -> EgressWitness.fallbackEndpoint.toString()
        is MeasureTarget.Site -> target.url
    }

    private fun boundMs(question: MeasureQuestion): Long = when (question) {
        is MeasureQuestion.Fetch -> if (question.target is MeasureTarget.Site) SITE_FETCH_MS else WITNESS_FETCH_MS
        is MeasureQuestion.Lookup -> LOOKUP_MS
        is MeasureQuestion.Transfer -> question.timeoutMs.coerceIn(0, TRANSFER_MAX_MS)
        is MeasureQuestion.Ping -> pingTimeoutMs(question.count, question.spacingMs)
        else -> 0L
    }

    private fun request(requestID: String, question: MeasureQuestion, session: MeasureSession): String = buildJsonObject {
        put("id", requestID)
        session.handle?.let { put("handle", it) }
        put(TunnelMessenger.KEY_TIMEOUT, boundMs(question))
        when (question) {
            is MeasureQuestion.Fetch -> {
                put(TunnelMessenger.KEY_URL, urlOf(question.target))
                if (question.target == MeasureTarget.Witness) put("host", EgressWitness.host)
            }
            is MeasureQuestion.Lookup -> put(TunnelMessenger.KEY_NAME, question.name)
            is MeasureQuestion.Transfer -> {
                put(TunnelMessenger.KEY_DIRECTION, question.direction.word)
                put(TunnelMessenger.KEY_URL, question.url)
                put(TunnelMessenger.KEY_STREAMS, question.streams)
                put(TunnelMessenger.KEY_BUDGET, question.budgetBytes)
            }
            is MeasureQuestion.Ping -> {
                put(TunnelMessenger.KEY_URL, question.url)
                put(TunnelMessenger.KEY_COUNT, question.count)
                put(TunnelMessenger.KEY_SPACING, question.spacingMs)
            }
            else -> Unit
        }
    }.toString()

    private fun fields(reply: String): JsonObject = coreJson.parseToJsonElement(reply).jsonObject

    private fun JsonObject.long(key: String): Long = (get(key) as? JsonPrimitive)?.longOrNull ?: 0L
    private fun JsonObject.bool(key: String): Boolean = (get(key) as? JsonPrimitive)?.booleanOrNull ?: false
    private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.failure(): TunnelFailure? = TunnelFailure.ofWord(text(TunnelMessenger.KEY_FAILURE))

    private fun fetchOf(reply: String): TunnelFetchResult = fields(reply).run {
        val body = text(TunnelMessenger.KEY_BODY)?.let { Base64.getDecoder().decode(it) }
        TunnelFetchResult(
            bool(TunnelMessenger.KEY_ANSWERED), long(TunnelMessenger.KEY_STATUS).toInt(), text(TunnelMessenger.KEY_PHASE) ?: "", failure(),
            long(TunnelMessenger.KEY_DNS_MS), long(TunnelMessenger.KEY_TCP_MS), long(TunnelMessenger.KEY_TLS_MS),
            long(TunnelMessenger.KEY_TTFB_MS), long(TunnelMessenger.KEY_TOTAL_MS), text(TunnelMessenger.KEY_RESOLVED_IP) ?: "",
            body, long(TunnelMessenger.KEY_BODY_BYTES).toInt(), bool(TunnelMessenger.KEY_BODY_TRUNCATED),
        )
    }

    private fun lookupOf(reply: String): TunnelLookupResult = fields(reply).run {
        TunnelLookupResult(
            bool(TunnelMessenger.KEY_ANSWERED), bool(TunnelMessenger.KEY_RESOLVED), text(TunnelMessenger.KEY_RCODE) ?: "", failure(),
            long(TunnelMessenger.KEY_ADDRESSES).toInt(), long(TunnelMessenger.KEY_DNS_MS), long(TunnelMessenger.KEY_TOTAL_MS),
        )
    }

    private fun transferOf(reply: String): TransferResult = fields(reply).run {
        val status = long(TunnelMessenger.KEY_STATUS).toInt()
        TransferResult(
            long(TunnelMessenger.KEY_BYTES), long(TunnelMessenger.KEY_MS), status, text(TunnelMessenger.KEY_PHASE) ?: "", failure(),
            (get(TunnelMessenger.KEY_ANSWERED) as? JsonPrimitive)?.booleanOrNull ?: (status > 0), long(TunnelMessenger.KEY_STREAMS_OK).toInt(),
        )
    }

    private fun pingOf(reply: String): PingResult = fields(reply).run {
        val rtts = (get(TunnelMessenger.KEY_RTT) as? JsonArray).orEmpty().map { (it as? JsonPrimitive)?.doubleOrNull }
        PingResult(rtts, text(TunnelMessenger.KEY_PHASE) ?: "", failure())
    }

    private fun refuse(why: MeasureRefusal, session: Long? = null) = Admission.Answer(MeasureAnswer.Refused(why, session))

    companion object {
        /** Questions in flight at once; the host runs four workers. */
        const val MAX_RUNNING = 4
        const val WITNESS_FETCH_MS = 10_000L
        const val SITE_FETCH_MS = 11_000L
        const val LOOKUP_MS = 10_000L
        const val TRANSFER_MAX_MS = 35_000L
        /** The engine's wait for one ping's answer. */
        const val PING_WAIT_MS = 2_000L
        /** The watchdog calls a run off this long after the engine's own bound. */
        const val WATCHDOG_MARGIN_MS = 5_000L

        /** The engine's bound for [count] pings [spacingMs] apart. */
        fun pingTimeoutMs(count: Int, spacingMs: Long): Long =
            count.coerceIn(1, 100) * (spacingMs.coerceIn(0, 10_000) + PING_WAIT_MS)
    }
}
