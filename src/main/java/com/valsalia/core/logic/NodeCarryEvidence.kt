package com.valsalia.core.logic

import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep

/**
 * Reconciles two reports about the same ASN into the report the card needs.
 */
object NodeCarryEvidence {

    /**
     * Whether [sweep] was measured on the provider [toProvider].
     */
    fun applies(sweep: NodeCarrySweep, toProvider: Long?): Boolean = sweep.asn == toProvider

    /**
     * The two reports, reconciled. `null` only when neither exists.
     *
     * The cached row is the BASE; the live (this-pass) row overlays it — never
     * the reverse.
     */
    @Suppress("CyclomaticComplexMethod")
    fun merge(cached: NodeCarrySweep?, live: NodeCarrySweep?): NodeCarrySweep? {
        // With nothing measured this pass, the stored report stands unchanged, metadata included.
        if (live == null) return cached
        if (cached == null) return live
        // Duplicate cached rows for a node are ignored here; only the first is overlaid.
        val cachedRows = firstRowPerNode(cached.rows)
        val rows = ArrayList<NodeCarryRow>()
        val liveIds = HashSet<Long>()
        for (fresh in live.rows) {
            liveIds.add(fresh.serverID)
            // Live order comes first. A live node with no cached row passes through overlay as is.
            rows.add(overlay(fresh, cachedRows[fresh.serverID]))
        }
        // Cached-only nodes still get a row.
        for (stale in cachedRows.values) if (stale.serverID !in liveIds) rows.add(stale)
        // Metadata follows the live pass; only the ASN falls back to the cached one when the live
        // one is null.
        return NodeCarrySweep(
            live.startedAt, rows, live.network, live.asn ?: cached.asn, live.reason,
            width = live.width, heavyWidth = live.heavyWidth
        )
    }

    /**
     * Like [merge], but the result keeps the cached report's own metadata
     * (start, network, ASN, reason, widths) and only takes the merged rows.
     */
    fun correcting(cached: NodeCarrySweep?, with: NodeCarrySweep): NodeCarrySweep =
        merge(cached, with)?.let { corrected ->
            cached?.let { NodeCarrySweep(it.startedAt, corrected.rows, it.network, it.asn, it.reason, it.width, it.heavyWidth) }
        } ?: with

    /**
     * What the screen shows WHILE a pass is open: the stored nodes, each taking a
     * fresh answer the moment one lands, limited to the nodes the pass has
     * reached so far.
     */
    fun whileMeasuring(memory: NodeCarrySweep?, live: NodeCarrySweep): NodeCarrySweep {
        val base = merge(memory, live) ?: return live
        // Drops the cached-only rows merge appended, so only nodes this pass has reached are
        // shown.
        val measuredIds = live.rows.map { it.serverID }.toHashSet()
        return NodeCarrySweep(
            base.startedAt, base.rows.filter { it.serverID in measuredIds },
            base.network, base.asn, base.reason, width = base.width, heavyWidth = base.heavyWidth
        )
    }

    /**
     * WHAT THE REST OF THE PASS KNEW ABOUT THIS ASN.
     *
     * When memory describes the same ASN, every step of this pass that is not
     * settled, or that the sweep stopped asking, takes the remembered result for
     * the same node and step — if that one is settled and was still asked.
     * Otherwise the pass is returned unchanged.
     */
    fun afterThePass(memory: NodeCarrySweep?, pass: NodeCarrySweep): NodeCarrySweep {
        // Two null ASNs count as the same ASN here.
        if (memory == null || memory.asn != pass.asn) return pass
        val remembered = firstRowPerNode(memory.rows)
        val rows = pass.rows.map { row ->
            val old = remembered[row.serverID] ?: return@map row
            val steps = row.steps.toMutableMap()
            for ((step, fresh) in row.steps) {
                if (fresh.sweepStoppedAsking || !fresh.isSettled) {
                    // When the remembered result is not settled or was no longer asked, continue
                    // leaves the fresh result in place.
                    steps[step] = old.steps[step]?.takeIf { it.isSettled && !it.sweepStoppedAsking } ?: continue
                }
            }
            // Keeps the original row object when no step was replaced.
            if (steps == row.steps) row else {
                NodeCarryRow(row.serverID, row.serverName, row.isActive, steps, row.measuredMs)
            }
        }
        return if (rows == pass.rows) pass
        else NodeCarrySweep(pass.startedAt, rows, pass.network, pass.asn, pass.reason, pass.width, pass.heavyWidth)
    }

    /** Whether a report says anything about the fleet at all. */
    fun saysAnythingAboutTheFleet(sweep: NodeCarrySweep): Boolean =
        sweep.rows.any { row ->
            !row.isActive && row.steps.values.any { it.provesAnAnswer }
        }

    /** Whether any non-active node has a step that ended Ok or Failed. */
    fun askedAnyNode(sweep: NodeCarrySweep): Boolean =
        sweep.rows.any { row ->
            !row.isActive && row.steps.values.any {
                // Narrower than settled(): a NotMeasured conclusion does not count here.
                it.state == NodeCarryState.Ok || it.state == NodeCarryState.Failed
            }
        }

    /**
     * Whether TLS on this ASN looks intercepted: at least two different nodes
     * were answered by someone who does not hold their keys.
     */
    fun tlsIntercepted(sweep: NodeCarrySweep): Boolean =
        sweep.rows.count(::answeredByAStranger) >= 2

    /**
     * A node's answer to our handshake came from someone who does not hold its
     * keys. The two tells are a classified refusal, and camouflage answering with
     * a bad certificate.
     */
    internal fun answeredByAStranger(row: NodeCarryRow): Boolean {
        // The active node is never counted as answered by a stranger.
        if (row.isActive) return false
        val auth = row.steps[NodeCarryStep.RealityAuth] ?: return false
        if (auth.state != NodeCarryState.Failed) return false
        if (auth.word == "intercept") return true
        // Camouflage alone is not enough; RealityAuth must also have failed with the camo word.
        if (auth.word == "camo" && row.steps[NodeCarryStep.Camouflage]?.word == "bad cert") return true
        return false
    }

    /**
     * A sweep reduced to what is WORTH WRITING DOWN as memory: only settled
     * steps, with trigger-dependent steps dropped where their trigger no longer
     * holds.
     */
    fun remembering(sweep: NodeCarrySweep): NodeCarrySweep {
        val rows = sweep.rows.map { row ->
            val steps = row.steps.filterValues { settled(it) }
            keepingLiveTriggers(
                NodeCarryRow(row.serverID, row.serverName, row.isActive, steps, row.measuredMs)
            )
        }
        return NodeCarrySweep(
            sweep.startedAt, rows, sweep.network, sweep.asn, sweep.reason,
            width = sweep.width, heavyWidth = sweep.heavyWidth
        )
    }

    // MARK: - internals

    /** Whether a result is a finished answer worth remembering. */
    internal fun settled(r: NodeCarryStepResult): Boolean = when (r.state) {
        NodeCarryState.Ok, NodeCarryState.Failed -> true
        // NotMeasured is worth remembering only as a conclusion that the node was unreached.
        NodeCarryState.NotMeasured -> r.isUnreachedConclusion
        NodeCarryState.Ours, NodeCarryState.Skipped, NodeCarryState.Disabled,
        NodeCarryState.Pending, NodeCarryState.Running -> false
    }

    /**
     * Drops steps that only run on a trigger when that trigger no longer holds:
     * Camouflage when the mask is not in question, Pmtu when the packet size is
     * not in question, and the clamped handshake when no clamp is worth trying.
     */
    internal fun keepingLiveTriggers(row: NodeCarryRow): NodeCarryRow {
        val steps = row.steps.toMutableMap()
        if (!NodeCarryEngine.maskIsInQuestion(steps[NodeCarryStep.RealityAuth])) {
            steps.remove(NodeCarryStep.Camouflage)
        }
        // Pmtu is removed before the clamp check reads it, so a dropped Pmtu also feeds null into
        // clampWorthTrying.
        if (!NodeCarryEngine.packetSizeIsInQuestion(steps[NodeCarryStep.AwgTCP])) {
            steps.remove(NodeCarryStep.Pmtu)
        }
        // The clamp gates on its own trigger, read off the Pmtu result.
        if (NodeCarryEngine.clampWorthTrying(steps[NodeCarryStep.Pmtu]) == null) {
            steps.remove(NodeCarryStep.AwgTCPClamped)
        }
        return NodeCarryRow(row.serverID, row.serverName, row.isActive, steps, row.measuredMs)
    }

    /**
     * False without a [fresh] result; otherwise whether [fresh] is older than
     * [held].
     */
    internal fun outlives(held: NodeCarryStepResult?, fresh: NodeCarryStepResult?): Boolean {
        // A missing fresh result never outlives anything, so a null promise drops every later
        // stored step on its ladder.
        if (fresh == null) return false
        return fresh.isOlder(held)
    }

    /**
     * One node's stored answers, with THIS pass laid on top.
     *
     * A fresh step is kept when it is settled, the stored result for the same
     * step does not outlive it, and no earlier step on one of its ladders holds a
     * non-ok result (fresh and settled, or stored) that it outlives. On each
     * ladder, the stored steps after the first kept non-ok step are dropped
     * unless they outlive it; the kept steps then overwrite the stored ones.
     */
    internal fun overlay(live: NodeCarryRow, onto: NodeCarryRow?): NodeCarryRow {
        // With no stored row, the live row is returned without the settled filter or trigger
        // pruning.
        if (onto == null) return live
        val steps = onto.steps.toMutableMap()
        val kept = LinkedHashMap<NodeCarryStep, NodeCarryStepResult>()
        for ((step, fresh) in live.steps) {
            val keep = settled(fresh) && !outlives(onto.steps[step], fresh) && ladders.none { ladder ->
                val at = ladder.indexOf(step)
                // The first step of a ladder has no prerequisites; a step in no ladder gives -1
                // and is never blocked.
                at > 0 && ladder.subList(0, at).any { earlier ->
                    listOf(live.steps[earlier]?.takeIf(::settled), onto.steps[earlier]).any {
                        // An Ok prerequisite never blocks a later step.
                        it != null && it.state != NodeCarryState.Ok && outlives(it, fresh)
                    }
                }
            }
            if (keep) kept[step] = fresh
        }
        for (ladder in ladders) {
            // Example: a fresh RealityAuth Failed is kept, so front is 0 on both Reality ladders.
            val front = ladder.indexOfFirst { step ->
                kept[step].let { it != null && it.state != NodeCarryState.Ok }
            }
            if (front < 0) continue
            val promised = kept[ladder[front]]
            for (step in ladder.subList(front + 1, ladder.size)) {
                // Continuing that example, stored VlessCarry and VlessAPI are dropped unless they
                // outlive the failed RealityAuth.
                if (!outlives(steps[step], promised)) steps.remove(step)
            }
        }
        // Kept steps go in after the removals, so a later step kept this pass survives its own
        // ladder's cut.
        steps.putAll(kept)
        val row = NodeCarryRow(
            live.serverID, live.serverName, live.isActive, steps,
            // This pass's timing wins when it has one.
            measuredMs = live.measuredMs ?: onto.measuredMs
        )
        // The merged mix of stored and fresh steps may no longer meet each step's trigger, so
        // triggers are checked again.
        return keepingLiveTriggers(row)
    }

    /** First row per node; later rows for the same node are ignored. */
    private fun firstRowPerNode(rows: List<NodeCarryRow>): Map<Long, NodeCarryRow> {
        val map = LinkedHashMap<Long, NodeCarryRow>()
        // putIfAbsent keeps the first row; LinkedHashMap keeps rows in their original order.
        for (row in rows) map.putIfAbsent(row.serverID, row)
        return map
    }

    /**
     * Prerequisite chains used by [overlay]: each step depends on the ones
     * before it in its ladder.
     */
    internal val ladders: List<List<NodeCarryStep>> = listOf(
        listOf(NodeCarryStep.AwgHandshake, NodeCarryStep.AwgTCP),
        listOf(NodeCarryStep.RealityAuth, NodeCarryStep.VlessCarry),
        listOf(NodeCarryStep.RealityAuth, NodeCarryStep.VlessAPI),
        listOf(NodeCarryStep.XhttpAuth, NodeCarryStep.XhttpCarry),
        listOf(NodeCarryStep.WsAuth, NodeCarryStep.WsCarry),
        listOf(NodeCarryStep.ApigwAuth, NodeCarryStep.ApigwCarry)
    )
}
