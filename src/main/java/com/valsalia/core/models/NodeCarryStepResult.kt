package com.valsalia.core.models

import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * The result of measuring one thing toward a node.
 *
 * The absence of a measurement is modelled here too: [NodeCarryState.Pending] and
 * [NodeCarryState.Running] are first-class values, carried by a real object instead of by
 * `null` plus its neighbours.
 *
 * @property state what running this toward the node proved. [NodeCarryState.Disabled] is
 *   "we never asked"; [NodeCarryState.Skipped] is "we couldn't ask"; [NodeCarryState.Ours]
 *   is "the ask was answered, on our side, and that isn't the node's answer";
 *   [NodeCarryState.NotMeasured] is a conclusion without a number.
 * @property ms the round trip, in milliseconds.
 * @property bytes bytes actually received.
 * @property wanted bytes asked for. Null when not known.
 * @property kbps throughput.
 * @property word the short status word, e.g. `no road` or a failure code such as `camo`,
 *   `cookie`, `short <n>b` or `http <code>`.
 * @property detail the one-line account kept beside the word.
 * @property mtu the MTU this result was measured at. Null when it was never set.
 * @property firstByteMs when the first byte arrived.
 * @property lastByteMs when the last byte arrived.
 * @property measuredAt when the probe that produced this concluded. Null means undated.
 */
@Serializable
data class NodeCarryStepResult(
    val state: NodeCarryState,
    val ms: Long? = null,
    val bytes: Long? = null,
    val wanted: Long? = null,
    val kbps: Long? = null,
    val word: String? = null,
    @Required val detail: String = "",
    val mtu: Long? = null,
    val firstByteMs: Long? = null,
    val lastByteMs: Long? = null,
    @Serializable(with = Iso8601Instant::class) val measuredAt: Instant? = null,
) {
    /** This result, stamped as produced at [at]. */
    fun measured(at: Instant) = copy(measuredAt = at)

    /**
     * Strictly older than [than]. An un-dated result is never older than anything, and
     * nothing is older than an un-dated result.
     */
    fun isOlder(than: NodeCarryStepResult?): Boolean {
        val mine = measuredAt ?: return false
        // A null argument, or one without measuredAt, is also never newer, so the result is false.
        val theirs = than?.measuredAt ?: return false
        // Equal timestamps are not older, so ties return false both ways.
        return mine < theirs
    }

    /**
     * First value wins: once firstByteMs is set, later calls return this unchanged, and a null ms
     * never clears it.
     */
    fun withFirstByte(ms: Long?) =
        if (ms == null || firstByteMs != null) this else copy(firstByteMs = ms)

    /**
     * Also first-wins, so this keeps the earliest reported last byte; a caller wanting the latest
     * must start from a result whose lastByteMs is still null.
     */
    fun withLastByte(ms: Long?) =
        if (ms == null || lastByteMs != null) this else copy(lastByteMs = ms)

    /** The same outcome with [mtu] set. */
    fun at(mtu: Long) = copy(mtu = mtu)

    /**
     * True when the detail records that the sweep was cancelled, ran out of budget, or had
     * no road to send the probe by.
     */
    val sweepStoppedAsking: Boolean
        get() = (state == NodeCarryState.Skipped &&
            (detail == sweepCancelledWhy || detail == sweepOutOfBudgetWhy)) ||
            (state == NodeCarryState.Ours && detail == noRoadWhy)

    /**
     * Every state except Pending and Running counts as settled, including Disabled and Skipped,
     * even though they carry no measurement.
     */
    val isSettled: Boolean
        get() = state != NodeCarryState.Pending && state != NodeCarryState.Running

    /** True for an [NodeCarryState.NotMeasured] result whose word is empty, missing or a dash. */
    val isUnreachedConclusion: Boolean
        get() = state == NodeCarryState.NotMeasured &&
            (word.orEmpty().isEmpty() || word == "\u2014")

    /**
     * True for an [NodeCarryState.Ok] result, or a [NodeCarryState.Failed] one whose word
     * shows the node answered: `camo`, `cookie`, or one starting with `short` or `http`.
     * A missing word is never a proven answer.
     */
    val provesAnAnswer: Boolean
        get() = when (state) {
            NodeCarryState.Ok -> true
            NodeCarryState.Failed -> {
                // A null word becomes "", which matches none of the tests below, so it yields
                // false.
                val w = word.orEmpty()
                // Prefix tests cover variable words such as "short 512b" or "http 403". They are
                // case-sensitive, and any word merely beginning with "http" or "short" also
                // counts.
                w == "camo" || w == "cookie" || w.startsWith("short") || w.startsWith("http")
            }
            else -> false
        }

    companion object {
        /**
         * Details that mean the sweep stopped asking, not that the node stopped
         * answering.
         */
        const val noRoadWhy = "no non-VPN interface to send this probe by"
        /**
         * sweepStoppedAsking compares details by exact equality. Editing any of these texts stops
         * already serialized results with the old text from being recognised.
         */
        const val sweepCancelledWhy = "the sweep was cancelled"
        const val sweepOutOfBudgetWhy = "ran out of budget"

        /**
         * A single shared instance; being immutable, it is safe to reuse.
         */
        val pending = NodeCarryStepResult(NodeCarryState.Pending)
        fun running(bytes: Long?, wanted: Long?) =
            NodeCarryStepResult(NodeCarryState.Running, bytes = bytes, wanted = wanted)

        fun ok(
            ms: Long, bytes: Long?, wanted: Long?, kbps: Long?, detail: String = "",
            mtu: Long? = null, firstByteMs: Long? = null, lastByteMs: Long? = null,
        ) = NodeCarryStepResult(
            NodeCarryState.Ok, ms = ms, bytes = bytes, wanted = wanted, kbps = kbps,
            detail = detail, mtu = mtu, firstByteMs = firstByteMs, lastByteMs = lastByteMs,
        )

        /**
         * A failure carries no kbps, and detail has no default here, so every failure must say
         * why.
         */
        fun failed(
            word: String, bytes: Long? = null, wanted: Long? = null, ms: Long? = null,
            detail: String, mtu: Long? = null,
            firstByteMs: Long? = null, lastByteMs: Long? = null,
        ) = NodeCarryStepResult(
            NodeCarryState.Failed, ms = ms, bytes = bytes, wanted = wanted, word = word,
            detail = detail, mtu = mtu, firstByteMs = firstByteMs, lastByteMs = lastByteMs,
        )

        /** The ask was answered, on our side, and the answer is not the node's. */
        fun ours(word: String, detail: String) =
            NodeCarryStepResult(NodeCarryState.Ours, word = word, detail = detail)

        /** We couldn't ask. */
        fun skipped(detail: String) = NodeCarryStepResult(NodeCarryState.Skipped, detail = detail)

        /** No non-VPN interface to send the probe by, with the [noRoadWhy] detail. */
        val noRoad: NodeCarryStepResult
            get() = ours("no road", noRoadWhy)

        /** A conclusion with no number attached. */
        fun notMeasured(word: String, detail: String) =
            NodeCarryStepResult(NodeCarryState.NotMeasured, word = word, detail = detail)

        fun disabled(detail: String) = NodeCarryStepResult(NodeCarryState.Disabled, detail = detail)
    }
}
