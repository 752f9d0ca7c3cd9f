package com.valsalia.android.tunnel

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Message
import android.util.Log

/**
 * Binds to the tunnel service; a refused binding is released at once.
 */
fun bindReleasingRefusal(context: Context, intent: Intent, connection: ServiceConnection, tag: String): Boolean {
    val bound = try {
        // BIND_AUTO_CREATE starts the service if it is not running.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    } catch (security: SecurityException) {
        Log.w(tag, "the tunnel's service refused the binding (${security.javaClass.simpleName})")
        false
    }
    if (bound) return true
    // A false bindService still leaves the connection registered, so it is released here; where
    // nothing was registered, the unbind throws IllegalArgumentException.
    try {
        context.unbindService(connection)
    } catch (already: IllegalArgumentException) {
        Log.w(tag, "a refused binding had nothing to release (${already.javaClass.simpleName})")
    }
    return false
}

/** The named, encoded messages passed between the app and the tunnel: the message codes, the
 *  payload keys, and a pure codec for both directions. */
object TunnelMessenger {
    // -- The fixed app-message codes, shared by both sides ----------------------------------------
    /** Subscribes to the tunnel state. */
    const val MSG_SUBSCRIBE = 1
    /** Unsubscribes. */
    const val MSG_UNSUBSCRIBE = 2
    /** State delivered to a subscriber. */
    const val MSG_STATE = 3
    /** The carry question, and its answer. */
    const val MSG_CARRY_REFRESH = 18
    /** Tells that the fleet moved; arg1 says how. */
    const val MSG_CARRY_MOVED = 19
    /** Asks for the live session counters. */
    const val MSG_COUNTERS = 7
    /** Carries the counters reply. */
    const val MSG_COUNTERS_ANSWER = 9
    /** Asks for the session facts. */
    const val MSG_MEASURE_SESSION = 10
    /** Asks for a fetch against a target. */
    const val MSG_MEASURE_FETCH = 11
    /** Asks for a name lookup. */
    const val MSG_MEASURE_LOOKUP = 12
    /** Cancels an in-flight measurement. */
    const val MSG_MEASURE_CANCEL = 13
    /** Carries the answer to exactly one measurement question. */
    const val MSG_MEASURE_ANSWER = 14
    /** Asks for a bounded upload or download. */
    const val MSG_MEASURE_TRANSFER = 15
    /** Asks for one running transfer's progress. */
    const val MSG_MEASURE_PROGRESS = 16
    /** Asks for a bounded endpoint ping. */
    const val MSG_MEASURE_PING = 17
    /** Opens the recording. */
    const val MSG_RECORDING_START = 21
    /** Closes the recording. */
    const val MSG_RECORDING_STOP = 22

    // -- State-frame payload keys ----------------------------------------------------------------
    const val KEY_STATE = "state"

    // -- Measurement payload keys ----------------------------------------------------------------
    /** The question fields carried on a request Message. */
    const val KEY_SESSION = "session"
    const val KEY_URL = "url"
    const val KEY_NAME = "name"
    const val KEY_TARGET = "target_id"
    const val KEY_DIRECTION = "direction"
    const val KEY_STREAMS = "streams"
    const val KEY_BUDGET = "budget_bytes"
    const val KEY_TIMEOUT = "timeout_ms"
    const val KEY_TRANSFER = "transfer_id"
    const val KEY_COUNT = "count"
    const val KEY_SPACING = "spacing_ms"
    /** The refusal fields carried beside a measurement answer. */
    const val KEY_RETRY_AFTER = "retry_after_ms"
    const val KEY_OFF_TUNNEL = "off_tunnel"
    /** The kind tag selecting which result fields follow. */
    const val KEY_KIND = "kind"
    // -- Session, fetch and lookup result payload keys -------------------------------------------
    const val KEY_ROAD = "road"
    const val KEY_ROAD_REFUSAL = "road_refusal"
    const val KEY_ANSWERED = "answered"
    const val KEY_PHASE = "phase"
    const val KEY_FAILURE = "reason"
    const val KEY_DNS_MS = "dns_ms"
    const val KEY_TCP_MS = "tcp_ms"
    const val KEY_TLS_MS = "tls_ms"
    const val KEY_TTFB_MS = "ttfb_ms"
    const val KEY_TOTAL_MS = "total_ms"
    const val KEY_RESOLVED_IP = "resolved_ip"
    const val KEY_BODY = "body"
    const val KEY_BODY_BYTES = "body_bytes"
    const val KEY_BODY_TRUNCATED = "body_truncated"
    const val KEY_RESOLVED = "resolved"
    const val KEY_RCODE = "rcode"
    const val KEY_ADDRESSES = "addresses"
    // -- Transfer and ping result payload keys ---------------------------------------------------
    const val KEY_BYTES = "bytes"
    const val KEY_MS = "ms"
    const val KEY_KNOWN = "known"
    const val KEY_STATUS = "status_code"
    const val KEY_STREAMS_OK = "streams_ok"
    const val KEY_RTT = "rtt_ms"

    // -- Kind tag values --------------------------------------------------------------------------
    const val KIND_SESSION = 1
    const val KIND_FETCH = 2
    const val KIND_LOOKUP = 3
    const val KIND_TRANSFER = 4
    const val KIND_PROGRESS = 5
    const val KIND_PING = 6

    /** Fetch target codes, arg2 on [MSG_MEASURE_FETCH]. */
    const val FETCH_WITNESS = 1
    const val FETCH_SITE = 2

    /** arg2 of a counters answer that carries counters. */
    const val ANSWER_COUNTED = 0
    /** arg2 of a measurement answer that carries a result. */
    const val ANSWER_MEASURED = 0

    /** The reason used when a carry question gives none. */
    const val CARRY_BECAUSE_NONE = "a Refresh"

    /** Intent action for binding to the tunnel state. */
    const val ACTION_BIND_STATE = "com.valsalia.android.tunnel.BIND_STATE"

    // -- State messages ---------------------------------------------------------------------------

    /** A state message carrying the encoded [record]. */
    fun stateMessage(record: TunnelStateRecord): Message =
        Message.obtain(null, MSG_STATE).apply {
            data = Bundle().apply { putString(KEY_STATE, TunnelStateCodec.encode(record)) }
        }

    /** The state a delivered message carries, or null if it carries no state frame this build
     *  understands. */
    fun stateOf(msg: Message): TunnelState? = recordOf(msg)?.state

    fun recordOf(msg: Message): TunnelStateRecord? {
        // msg.data yields an empty Bundle when none is attached, so null comes back only when the
        // state key is absent.
        val word = msg.data?.getString(KEY_STATE) ?: return null
        // Decoding may still return null for a frame this build cannot read.
        return TunnelStateCodec.decode(word)
    }

    // -- The carry questions ----------------------------------------------------------------------

    const val KEY_CARRY_BECAUSE = "carry_because"
    const val KEY_CARRY_ANSWER = "carry_answer"

    /** The carry question; [because] says why it is asked. */
    fun carryRefreshQuestion(id: Int, because: String): Message =
        Message.obtain(null, MSG_CARRY_REFRESH, id, 0).apply {
            data = Bundle().apply { putString(KEY_CARRY_BECAUSE, because) }
        }

    /** The reason a carry question gives, or [CARRY_BECAUSE_NONE] when it gives none. Never blank. */
    fun carryBecauseOf(msg: Message): String =
        msg.peekData()?.getString(KEY_CARRY_BECAUSE)?.takeIf { it.isNotBlank() } ?: CARRY_BECAUSE_NONE

    /** The answer to a carry question; arg2 tells whether [answer] rides along. */
    fun carryRefreshAnswer(id: Int, answer: String?): Message =
        Message.obtain(null, MSG_CARRY_REFRESH, id, if (answer != null) CARRY_ANSWERED else CARRY_NO_SWEEP).apply {
            if (answer != null) data = Bundle().apply { putString(KEY_CARRY_ANSWER, answer) }
        }

    /** The answer a carry reply carries, or null when it carries nothing. */
    fun carryAnswerOf(msg: Message): String? =
        if (msg.arg2 == CARRY_ANSWERED) msg.peekData()?.getString(KEY_CARRY_ANSWER) else null

    /** The carry answer carries a value. */
    const val CARRY_ANSWERED: Int = 1
    /** The carry answer carries nothing. */
    const val CARRY_NO_SWEEP: Int = 0

    const val KEY_RECORDING_MARK = "recording_mark"

    /** A recording question carrying [startedAtEpoch] as the recording mark. */
    fun recordingQuestion(what: Int, id: Int, startedAtEpoch: Double): Message =
        Message.obtain(null, what, id, 0).apply {
            data = Bundle().apply { putDouble(KEY_RECORDING_MARK, startedAtEpoch) }
        }

    /** The recording mark a message carries, or null when it is missing, not finite or not
     *  positive. */
    fun recordingMarkOf(msg: Message): Double? {
        val bundle = msg.peekData() ?: return null
        // Without this check getDouble would return 0.0; that is rejected below anyway, but the
        // check keeps an absent mark apart from a sent one.
        if (!bundle.containsKey(KEY_RECORDING_MARK)) return null
        val d = bundle.getDouble(KEY_RECORDING_MARK)
        // NaN, both infinities, 0.0 and negatives all read as no mark. Example: 1.7e9 is kept,
        // -5.0 is dropped.
        return if (!d.isFinite() || d <= 0.0) null else d
    }

    /** A recording answer; the mark rides along only when [startedAtEpoch] is given. */
    fun recordingAnswer(what: Int, id: Int, startedAtEpoch: Double?, answer: RecordingAnswer): Message =
        Message.obtain(null, what, id, answer.wire).apply {
            // With no mark the message carries no bundle, and recordingMarkOf then returns null.
            // The mark is not checked here, only on reading.
            if (startedAtEpoch != null) {
                data = Bundle().apply { putDouble(KEY_RECORDING_MARK, startedAtEpoch) }
            }
        }

    /** Tells that the fleet moved; arg1 carries how. No question id rides along. */
    fun carryMovedMessage(moved: FleetSweepHands.Moved): Message {
        // This when is exhaustive, so a new Moved value will not compile until it gets an arg1
        // code.
        val word = when (moved) {
            FleetSweepHands.Moved.Memory -> MOVED_MEMORY
            FleetSweepHands.Moved.Word -> MOVED_WORD
        }
        return Message.obtain(null, MSG_CARRY_MOVED, word, 0)
    }

    /** What a fleet-moved message says, or null when it says nothing this build understands. */
    fun carryMovedOf(msg: Message): FleetSweepHands.Moved? = when (msg.arg1) {
        MOVED_MEMORY -> FleetSweepHands.Moved.Memory
        MOVED_WORD -> FleetSweepHands.Moved.Word
        else -> null
    }

    /** arg1 of [MSG_CARRY_MOVED] for [FleetSweepHands.Moved.Memory]. */
    const val MOVED_MEMORY = 1
    /** arg1 of [MSG_CARRY_MOVED] for [FleetSweepHands.Moved.Word]. */
    const val MOVED_WORD = 2

    /** The counters reply a delivered message carries, or null for any other message. */
    fun replyOf(msg: Message): TunnelReply? = when (msg.what) {
        // Counters are read only when arg2 is ANSWER_COUNTED and both byte counts are present;
        // otherwise the reply carries arg2 and no counters. msg.data yields an empty Bundle when
        // none is attached, so the null check never fires.
        MSG_COUNTERS_ANSWER -> TunnelReply(
            msg.arg1,
            msg.what,
            msg.arg2,
            msg.data
                ?.takeIf { msg.arg2 == ANSWER_COUNTED && it.containsKey(KEY_RX) && it.containsKey(KEY_TX) }
                ?.let { d ->
                    SessionCounters(
                        d.getString(KEY_ENGINE) ?: "",
                        d.getLong(KEY_RX),
                        d.getLong(KEY_TX),
                        if (d.getLong(KEY_HANDSHAKE) > 0) d.getLong(KEY_HANDSHAKE) else null,
                        d.getLong(KEY_SAMPLED_AT),
                    )
                },
        )
        else -> null
    }

    // -- Counters ----------------------------------------------------------------------------------

    /** Counters payload keys. */
    const val KEY_ENGINE = "engine"
    const val KEY_RX = "rx_bytes"
    const val KEY_TX = "tx_bytes"
    const val KEY_HANDSHAKE = "handshake_sec"
    const val KEY_SAMPLED_AT = "sampled_at"

    /**
     * Counted answers put 0 in arg2 and carry a bundle; Unavailable answers put the reason's wire
     * code in arg2 and carry no bundle.
     */
    fun countersAnswer(id: Int, answer: CountersAnswer): Message = when (answer) {
        is CountersAnswer.Counted -> Message.obtain(null, MSG_COUNTERS_ANSWER, id, ANSWER_COUNTED).apply {
            data = Bundle().apply {
                putString(KEY_ENGINE, answer.counters.engine)
                putLong(KEY_RX, answer.counters.rxBytes)
                putLong(KEY_TX, answer.counters.txBytes)
                // 0 seconds stands for "no handshake yet".
                putLong(KEY_HANDSHAKE, answer.counters.lastHandshakeSec ?: 0L)
                putLong(KEY_SAMPLED_AT, answer.counters.sampledAt)
            }
        }
        is CountersAnswer.Unavailable ->
            Message.obtain(null, MSG_COUNTERS_ANSWER, id, answer.why.wire)
    }

    // -- Measurement messages ---------------------------------------------------------------------

    /** The session value sent when a refusal has no session. */
    private const val NO_SESSION: Long = -1

    /**
     * arg goes into arg2; for MSG_MEASURE_FETCH it must be the FETCH_ code the decoder switches
     * on.
     */
    internal fun measureQuestion(what: Int, id: Int, arg: Int, question: MeasureQuestion?): Message =
        Message.obtain(null, what, id, arg).apply {
            // return@apply leaves only the apply block, so a null question still yields a message,
            // just with no bundle.
            question ?: return@apply
            data = Bundle().apply {
                // The session is written for every kind, including Session, which the decoder does
                // not read back.
                putLong(KEY_SESSION, question.session)
                when (question) {
                    is MeasureQuestion.Session -> Unit
                    is MeasureQuestion.Fetch -> when (val t = question.target) {
                        // A witness target writes nothing beyond the session.
                        MeasureTarget.Witness, MeasureTarget.FallbackWitness -> Unit
                        is MeasureTarget.Site -> {
                            putString(KEY_URL, t.url)
                            putLong(KEY_TARGET, t.targetID)
                        }
                    }
                    is MeasureQuestion.Lookup -> putString(KEY_NAME, question.name)
                    is MeasureQuestion.Transfer -> {
                        putString(KEY_DIRECTION, question.direction.word)
                        putString(KEY_URL, question.url)
                        putInt(KEY_STREAMS, question.streams)
                        putLong(KEY_BUDGET, question.budgetBytes)
                        putLong(KEY_TIMEOUT, question.timeoutMs)
                    }
                    is MeasureQuestion.Progress ->
                        putInt(KEY_TRANSFER, question.transferId)
                    is MeasureQuestion.Ping -> {
                        putString(KEY_URL, question.url)
                        putInt(KEY_COUNT, question.count)
                        putLong(KEY_SPACING, question.spacingMs)
                    }
                }
            }
        }

    internal fun measureQuestionOf(msg: Message): MeasureQuestion? {
        val bundle = msg.peekData()
        // With no bundle or no session key, the session reads as 0.
        val sess = bundle?.getLong(KEY_SESSION, 0L) ?: 0L
        return when (msg.what) {
            // Only the message code is read here; any session the question carried is not kept.
            MSG_MEASURE_SESSION -> MeasureQuestion.Session
            // The fetch target is chosen by arg2, not by the bundle. measureQuestion does not
            // derive arg2 from the target, so callers must pass the matching FETCH_ code.
            MSG_MEASURE_FETCH -> when (msg.arg2) {
                // A witness fetch needs no bundle and reads nothing but the session.
                FETCH_WITNESS -> MeasureQuestion.Fetch(MeasureTarget.Witness, sess)
                FETCH_SITE -> {
                    if (bundle == null) return null
                    val url = bundle.getString(KEY_URL) ?: return null
                    // getLong returns 0 for an absent key, so only containsKey tells a missing
                    // target apart from target 0.
                    if (!bundle.containsKey(KEY_TARGET)) return null
                    MeasureQuestion.Fetch(MeasureTarget.Site(bundle.getLong(KEY_TARGET), url), sess)
                }
                else -> null
            }
            MSG_MEASURE_LOOKUP ->
                bundle?.getString(KEY_NAME)?.let { MeasureQuestion.Lookup(it, sess) }
            MSG_MEASURE_TRANSFER -> {
                // These checks exist because getInt and getLong return 0 for absent keys; without
                // them a bare message would decode as a zero-stream, zero-budget transfer.
                if (bundle == null ||
                    !bundle.containsKey(KEY_STREAMS) ||
                    !bundle.containsKey(KEY_BUDGET) ||
                    !bundle.containsKey(KEY_TIMEOUT)
                ) return null
                // Null or unknown direction words reject the whole question.
                val direction = TransferDirection.ofWord(bundle.getString(KEY_DIRECTION)) ?: return null
                val url = bundle.getString(KEY_URL) ?: return null
                MeasureQuestion.Transfer(
                    direction,
                    url,
                    bundle.getInt(KEY_STREAMS),
                    bundle.getLong(KEY_BUDGET),
                    bundle.getLong(KEY_TIMEOUT),
                    sess,
                )
            }
            MSG_MEASURE_PROGRESS -> {
                // containsKey tells a missing transfer id apart from id 0.
                if (bundle == null || !bundle.containsKey(KEY_TRANSFER)) return null
                MeasureQuestion.Progress(bundle.getInt(KEY_TRANSFER), sess)
            }
            MSG_MEASURE_PING -> {
                // Same reason as the transfer checks: count and spacing would otherwise read as 0.
                if (bundle == null ||
                    !bundle.containsKey(KEY_COUNT) ||
                    !bundle.containsKey(KEY_SPACING)
                ) return null
                val url = bundle.getString(KEY_URL) ?: return null
                MeasureQuestion.Ping(
                    url,
                    bundle.getInt(KEY_COUNT),
                    bundle.getLong(KEY_SPACING),
                    sess,
                )
            }
            else -> null
        }
    }

    internal fun measureAnswer(id: Int, answer: MeasureAnswer<*>): Message = when (answer) {
        is MeasureAnswer.Refused -> Message.obtain(null, MSG_MEASURE_ANSWER, id, answer.why.wire).apply {
            data = Bundle().apply {
                // A null session travels as NO_SESSION, which measureReplyOf reads back as null.
                putLong(KEY_SESSION, answer.session ?: NO_SESSION)
                // A zero or negative retry delay is left out; the decoder reads an absent one as
                // 0.
                if (answer.retryAfterMs > 0) putLong(KEY_RETRY_AFTER, answer.retryAfterMs)
                answer.offTunnel?.let { putString(KEY_OFF_TUNNEL, it.word) }
            }
        }
        is MeasureAnswer.Measured<*> -> Message.obtain(null, MSG_MEASURE_ANSWER, id, ANSWER_MEASURED).apply {
            data = Bundle().apply {
                putLong(KEY_SESSION, answer.session)
                when (val r = answer.result) {
                    is MeasureSessionFacts -> {
                        putInt(KEY_KIND, KIND_SESSION)
                        // The literal keys in this block equal the KEY_ constants, and
                        // measureReplyOf reads them back by the same literals. A renamed key must
                        // change in both places.
                        putString("engine", r.engine)
                        r.road?.let { putString("road", it) }
                        // A missing refusal travels as 0.
                        putInt("road_refusal", r.refusal?.wire ?: 0)
                    }
                    is TunnelFetchResult -> {
                        putInt(KEY_KIND, KIND_FETCH)
                        putBoolean("answered", r.answered)
                        putInt(KEY_STATUS, r.statusCode)
                        putString("phase", r.phase)
                        r.failure?.let { putString("reason", it.word) }
                        putLong("dns_ms", r.dnsMs)
                        putLong("tcp_ms", r.tcpMs)
                        putLong("tls_ms", r.tlsMs)
                        putLong("ttfb_ms", r.ttfbMs)
                        putLong("total_ms", r.totalMs)
                        putString("resolved_ip", r.resolvedIP)
                        r.body?.let { putByteArray("body", it) }
                        putInt("body_bytes", r.bodyBytes)
                        putBoolean("body_truncated", r.bodyTruncated)
                    }
                    is TunnelLookupResult -> {
                        putInt(KEY_KIND, KIND_LOOKUP)
                        putBoolean("answered", r.answered)
                        putBoolean("resolved", r.resolved)
                        putString("rcode", r.rcode)
                        r.failure?.let { putString("reason", it.word) }
                        putInt("addresses", r.addressCount)
                        putLong("dns_ms", r.dnsMs)
                        putLong("total_ms", r.totalMs)
                    }
                    is TransferResult -> {
                        putInt(KEY_KIND, KIND_TRANSFER)
                        putBoolean("answered", r.answered)
                        putInt(KEY_STATUS, r.statusCode)
                        putString("phase", r.phase)
                        r.failure?.let { putString("reason", it.word) }
                        putLong(KEY_BYTES, r.bytes)
                        putLong(KEY_MS, r.ms)
                        putInt(KEY_STREAMS_OK, r.streamsOk)
                    }
                    is TransferProgress -> {
                        putInt(KEY_KIND, KIND_PROGRESS)
                        putBoolean(KEY_KNOWN, r.known)
                        putLong(KEY_BYTES, r.bytes)
                        putLong(KEY_MS, r.ms)
                    }
                    is PingResult -> {
                        putInt(KEY_KIND, KIND_PING)
                        // A missing round trip travels as NaN.
                        val rtts = DoubleArray(r.rttMs.size) { r.rttMs[it] ?: Double.NaN }
                        putDoubleArray("rtt_ms", rtts)
                        putString("phase", r.phase)
                        r.failure?.let { putString("reason", it.word) }
                    }
                }
            }
        }
    }

    internal fun measureReplyOf(msg: Message): Pair<Int, MeasureAnswer<*>>? {
        if (msg.what != MSG_MEASURE_ANSWER) return null
        val bundle = msg.peekData()
        // A missing session key and an explicit -1 both read as no session, so -1 can never travel
        // as a real session.
        val session = bundle?.getLong(KEY_SESSION, NO_SESSION)?.takeIf { it != NO_SESSION }
        // arg2 0 marks a measured answer; any other value is a refusal code. An unknown code is
        // kept as a refusal and reads as Failed rather than being dropped.
        if (msg.arg2 != ANSWER_MEASURED) {
            return msg.arg1 to MeasureAnswer.Refused(
                why = MeasureRefusal.ofWire(msg.arg2) ?: MeasureRefusal.Failed,
                session = session,
                retryAfterMs = bundle?.getLong(KEY_RETRY_AFTER) ?: 0,
                offTunnel = OffTunnel.ofWord(bundle?.getString(KEY_OFF_TUNNEL)),
            )
        }
        // A measured answer must carry a session. Without a bundle or session it becomes a Failed
        // refusal with no session, never a result.
        if (bundle == null || session == null) {
            return msg.arg1 to MeasureAnswer.Refused(MeasureRefusal.Failed)
        }
        // getInt returns 0 when the kind is missing. 0 matches no KIND_ value, so the answer falls
        // to the else branch and becomes a Failed refusal.
        val result: Any = when (bundle.getInt(KEY_KIND)) {
            KIND_SESSION -> MeasureSessionFacts(
                engine = bundle.getString("engine") ?: "",
                road = bundle.getString("road"),
                refusal = MeasureRefusal.ofWire(bundle.getInt("road_refusal")),
            )
            KIND_FETCH -> TunnelFetchResult(
                answered = bundle.getBoolean("answered"),
                statusCode = bundle.getInt(KEY_STATUS),
                phase = bundle.getString("phase") ?: "",
                failure = TunnelFailure.ofWord(bundle.getString("reason")),
                dnsMs = bundle.getLong("dns_ms"),
                tcpMs = bundle.getLong("tcp_ms"),
                tlsMs = bundle.getLong("tls_ms"),
                ttfbMs = bundle.getLong("ttfb_ms"),
                totalMs = bundle.getLong("total_ms"),
                resolvedIP = bundle.getString("resolved_ip") ?: "",
                body = bundle.getByteArray("body"),
                bodyBytes = bundle.getInt("body_bytes"),
                bodyTruncated = bundle.getBoolean("body_truncated"),
            )
            KIND_LOOKUP -> TunnelLookupResult(
                answered = bundle.getBoolean("answered"),
                resolved = bundle.getBoolean("resolved"),
                rcode = bundle.getString("rcode") ?: "",
                failure = TunnelFailure.ofWord(bundle.getString("reason")),
                addressCount = bundle.getInt("addresses"),
                dnsMs = bundle.getLong("dns_ms"),
                totalMs = bundle.getLong("total_ms"),
            )
            KIND_TRANSFER -> TransferResult(
                bytes = bundle.getLong(KEY_BYTES),
                ms = bundle.getLong(KEY_MS),
                statusCode = bundle.getInt(KEY_STATUS),
                phase = bundle.getString("phase") ?: "",
                failure = TunnelFailure.ofWord(bundle.getString("reason")),
                answered = bundle.getBoolean("answered"),
                streamsOk = bundle.getInt(KEY_STREAMS_OK),
            )
            KIND_PROGRESS -> TransferProgress(
                bytes = bundle.getLong(KEY_BYTES),
                ms = bundle.getLong(KEY_MS),
                known = bundle.getBoolean(KEY_KNOWN),
            )
            KIND_PING -> {
                val rtts = bundle.getDoubleArray("rtt_ms")
                    ?: return msg.arg1 to MeasureAnswer.Refused(MeasureRefusal.Failed, session)
                PingResult(
                    rttMs = List(rtts.size) { if (rtts[it].isNaN()) null else rtts[it] },
                    phase = bundle.getString("phase") ?: "",
                    failure = TunnelFailure.ofWord(bundle.getString("reason")),
                )
            }
            else -> return msg.arg1 to MeasureAnswer.Refused(MeasureRefusal.Failed, session)
        }
        // The result is untyped here; its class is fixed by the kind tag above.
        return msg.arg1 to MeasureAnswer.Measured(session, result)
    }
}
