package com.valsalia.core.logic

import com.valsalia.core.trimmingWhitespacesAndNewlines
import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarrySweep

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import kotlin.math.floor
import kotlin.math.max
import kotlin.time.DurationUnit

/**
 * Nodes · Carry — what a sweep **achieved**.
 */
object NodeCarrySummary {

    /** What a sweep achieved, as the paper reads it. */
    data class Counts(
        val total: Int,
        val api: Int?,
        val apiVLESS: Int? = null,
        val awg: Int?,
        val vless: Int?,
        val xhttp: Int? = null,
        val ws: Int? = null,
        val apigw: Int? = null,
    ) {
        /** The road rows, in the bar's order. */
        val byRoad: List<Road>
            get() = NodeCarryBar.Way.entries.map { way ->
                when (way) {
                    // The `when` is exhaustive over `Way`, so adding a way fails to compile until
                    // it gets a branch here.
                    NodeCarryBar.Way.Api -> Road(way, api)
                    NodeCarryBar.Way.ApiVLESS -> Road(way, apiVLESS)
                    NodeCarryBar.Way.Awg -> Road(way, awg)
                    NodeCarryBar.Way.Vless -> Road(way, vless)
                    NodeCarryBar.Way.Xhttp -> Road(way, xhttp)
                    NodeCarryBar.Way.Ws -> Road(way, ws)
                    NodeCarryBar.Way.Apigw -> Road(way, apigw)
                }
            }

        /** One way's column beside its name on the paper. */
        data class Road(val way: NodeCarryBar.Way, val carried: Int?)
    }

    /**
     * The two road tallies together — ways carried against servers asked.
     */
    data class WaysAndServers(val ways: Int, val servers: Int, val asked: Int, val of: Int) {
        /** `asked` as a whole percentage of `of`. */
        val percent: Int
            get() = if (of > 0) floor(asked.toDouble() / of * 100.0).toInt() else 0
    }

    /** Counted over the rows that are no longer active, keeping `sweep.network`. */
    fun counts(sweep: NodeCarrySweep): Counts {
        // Only rows no longer active are counted, so `total` and every road tally leave out rows
        // still in flight.
        val counted = NodeCarrySweep(sweep.startedAt, sweep.rows.filterNot { it.isActive }, sweep.network)
        return Counts(
            total = counted.rows.size,
            api = tally(counted, listOf(NodeCarryStep.FrontCarry)),
            apiVLESS = tally(counted, listOf(NodeCarryStep.VlessAPI)),
            awg = tally(counted, listOf(NodeCarryStep.AwgTCP)),
            vless = tally(counted, listOf(NodeCarryStep.VlessCarry)),
            xhttp = tally(counted, listOf(NodeCarryStep.XhttpCarry)),
            ws = tally(counted, listOf(NodeCarryStep.WsCarry)),
            apigw = tally(counted, listOf(NodeCarryStep.ApigwCarry)),
        )
    }

    // Rows carried on any of the steps; null when no row got an Ok or Failed verdict on them.
    private fun tally(sweep: NodeCarrySweep, steps: List<NodeCarryStep>): Int? {
        var answered = false
        var carried = 0
        for (row in sweep.rows) {
            var spoke = false
            var ok = false
            for (step in steps) {
                // A row without this step neither speaks nor carries.
                val result = row.steps[step] ?: continue
                if (result.state == NodeCarryState.Ok || result.state == NodeCarryState.Failed) spoke = true
                if (result.state == NodeCarryState.Ok) ok = true
            }
            // Once any row has spoken, `answered` stays true, so null means no row at all got an
            // Ok or Failed verdict on these steps.
            if (answered || spoke) answered = true
            if (ok) carried++
        }
        // Zero means the steps were answered but nothing carried; null shows as a dash through
        // `carriedText`.
        return if (answered) carried else null
    }

    /** "measuring — 23 of 84 s": the bar counts up to its own budget and never past. */
    fun measuringText(startedAt: Instant, fleet: Int, width: Int, heavyWidth: Int? = null, now: Instant = Instant.now()): String {
        val budget = NodeCarryEngine.budget(fleet, width, heavyWidth)
        // The budget is rounded half-up to whole seconds, so 83.5 s shows as 84.
        val cap = BigDecimal(budget.toDouble(DurationUnit.SECONDS)).setScale(0, RoundingMode.HALF_UP).toLong()
        // A start time later than `now` reads as 0 rather than a negative count.
        val spent = max(0L, Duration.between(startedAt, now).seconds)
        // Past the budget the text stays at "84 of 84 s" instead of overrunning.
        return "measuring — ${minOf(spent, cap)} of $cap s"
    }

    fun widthText(sweep: NodeCarrySweep): String? = sweep.width?.let { "$it abreast" }

    /** A way's count, or a dash when there is none. */
    fun carriedText(carried: Int?): String = carried?.toString() ?: "—"

    /** Rows on which the sweep stopped asking for at least one step. */
    fun unfinished(sweep: NodeCarrySweep): Int =
        sweep.rows.count { row -> row.steps.values.any { it.sweepStoppedAsking } }

    /** IDs of the rows the sweep stopped asking, or whose steps are still pending or running. */
    fun unfinishedIDs(sweep: NodeCarrySweep): List<Long> =
        sweep.rows
            .filter { row -> row.steps.values.any { it.sweepStoppedAsking || it.state == NodeCarryState.Pending || it.state == NodeCarryState.Running } }
            .map { it.serverID }

    /**
     * Why the paper is empty, in words, when it is: null as soon as any step
     * settled Ok, Failed or Ours; otherwise the first non-bridge NotMeasured
     * detail, if any.
     */
    fun withheldReason(sweep: NodeCarrySweep): String? {
        // Any settled verdict on any row means the paper has something to show, so there is no
        // reason to give.
        if (sweep.rows.any { row ->
                row.steps.values.any {
                    it.state == NodeCarryState.Ok || it.state == NodeCarryState.Failed || it.state == NodeCarryState.Ours
                }
            }
        ) return null

        // Rows are scanned in order, each row's steps in enum order, so the earliest row's first
        // matching detail wins.
        for (row in sweep.rows) for (step in NodeCarryStep.entries) {
            val result = row.steps[step] ?: continue
            // Bridge results and empty details are skipped as reasons.
            if (result.state == NodeCarryState.NotMeasured && result.word != "bridge" && result.detail.isNotEmpty()) {
                return result.detail
            }
        }
        return null
    }

    // One labelled sentence for the receipt, if the sweep carries a reason.
    fun reasonText(sweep: NodeCarrySweep): String? {
        // Trimming first makes a whitespace-only reason give null instead of an empty "Why:".
        val reason = sweep.reason?.trimmingWhitespacesAndNewlines()
        return if (reason.isNullOrEmpty()) null else "Why: $reason"
    }

    // Bytes used, in MB from 1 MiB up, otherwise in KB.
    fun bytesText(bytes: Long): String = if (bytes <= 0) "nothing used"
    else if (bytes >= 1_048_576) "${BigDecimal(bytes / 1_048_576.0).setScale(1, RoundingMode.HALF_EVEN).toPlainString()} MB used"
    else "${bytes / 1024} KB used"
}
