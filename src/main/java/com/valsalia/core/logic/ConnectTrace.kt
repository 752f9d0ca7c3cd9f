package com.valsalia.core.logic

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Timing for one connect attempt. Pure and immutable: duration derives from
 * the two stored `Instant`s and is never a field.
 *
 * Steps run sequentially. [finish] closes the open step and [begin] opens the
 * next one; the total is first-start to last-end.
 */
class ConnectTrace private constructor(val steps: List<Step>) {
    /**
     * The only public way in starts with no steps. The private primary constructor keeps callers
     * from supplying steps directly.
     */
    constructor() : this(emptyList())

    data class Step(
        val id: Int,
        val name: String,
        val startedAt: Instant,
        val endedAt: Instant?,
        val detail: String?,
        val failed: Boolean,
    ) {
        val isRunning: Boolean get() = endedAt == null

        /** Null while running. */
        val duration: kotlin.time.Duration?
            get() = endedAt?.let { end ->
                java.time.Duration.between(startedAt, end).let { d ->
                    d.seconds.toDuration(DurationUnit.SECONDS) + d.nano.toDuration(DurationUnit.NANOSECONDS)
                }
            }

        /** Sub-second steps show in milliseconds, longer ones in tenths of a second. */
        val durationLabel: String
            get() = duration?.toDouble(DurationUnit.SECONDS)?.let { seconds ->
                if (seconds < 1.0) {
                    "${BigDecimal(seconds * 1000.0).setScale(0, RoundingMode.HALF_UP).toInt()}ms"
                } else {
                    // The value is rounded half-even to tenths before formatting, so 1.25s shows
                    // as "1.2s".
                    String.format(Locale.ROOT, "%.1fs", BigDecimal(seconds).setScale(1, RoundingMode.HALF_EVEN))
                }
            } ?: "…"
    }

    /** Close the open step (if any) and open [name]. */
    fun begin(name: String, at: Instant): ConnectTrace {
        // The previous step closes at the same instant the new one starts, so steps abut with no
        // gap and the total equals the sum of the steps.
        val closed = finishOpen(at = at, detail = null, failed = false)
        // Ids equal list positions, 0, 1, 2 and so on, because steps are only ever appended.
        return ConnectTrace(closed.steps + Step(closed.steps.size, name, at, null, null, false))
    }

    fun finish(at: Instant, detail: String? = null, failed: Boolean = false): ConnectTrace =
        finishOpen(at, detail, failed)

    private fun finishOpen(at: Instant, detail: String?, failed: Boolean): ConnectTrace {
        val openIndex = steps.indexOfLast { it.isRunning }
        // Finishing with nothing open is a no-op and returns the same trace.
        if (openIndex < 0) return this
        val updated = steps[openIndex].copy(
            endedAt = at,
            detail = detail ?: steps[openIndex].detail,
            failed = failed,
        )
        return ConnectTrace(steps.toMutableList().apply { set(openIndex, updated) })
    }

    /**
     * Total from the first step's start to [asOf] while running, or to the
     * last step's end once finished. Null when there are no steps.
     */
    fun total(asOf: Instant? = null): kotlin.time.Duration? {
        val start = steps.firstOrNull()?.startedAt ?: return null
        // While the last step is still running and no asOf is given, there is no end, so the total
        // is null.
        val end = steps.last().endedAt ?: asOf ?: return null
        val d = java.time.Duration.between(start, end)
        return d.seconds.toDuration(DurationUnit.SECONDS) + d.nano.toDuration(DurationUnit.NANOSECONDS)
    }

    val isRunning: Boolean get() = steps.any { it.isRunning }

    /** The last failed step, or null when none failed. */
    val failure: Step? get() = steps.lastOrNull { it.failed }

    /** For a fresh attempt. */
    fun reset(): ConnectTrace = ConnectTrace()

    /**
     * Equality and hash depend on the steps alone, which makes two traces with the same history
     * interchangeable.
     */
    override fun equals(other: Any?): Boolean = other is ConnectTrace && other.steps == steps

    override fun hashCode(): Int = steps.hashCode()

    override fun toString(): String = "ConnectTrace(steps=$steps)"
}
