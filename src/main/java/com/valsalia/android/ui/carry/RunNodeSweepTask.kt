package com.valsalia.android.ui.carry

import com.valsalia.core.logic.ProviderGate
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Refreshes the provider lookup when needed, waits for it to settle, and then runs the node sweep
 * only if the provider gate lets it proceed.
 */
internal suspend fun CarrySweepModel.runNodeSweepTask(
    providerJustAnswered: Boolean,
    force: Boolean,
    reason: String,
    refreshGeneration: Int,
    resume: Set<Long>,
    isCutShortRetry: Boolean,
    isWithheldRetry: Boolean,
) {
    // Skipped when the provider has just answered or a lookup is already running; force refreshes
    // even an answer that is not stale.
    if (!providerJustAnswered && !providerResolving && (force || ProviderGate.isStale(providerAnsweredAt, now()))) {
        refreshProvider()
    }
    if (providerResolving) log("carry: waiting for the provider lookup before measuring")
    // Polls every 100 ms with no time limit, so the sweep waits until the lookup stops resolving.
    while (providerResolving) delay(100.milliseconds)

    when (val verdict = ProviderGate.decide(currentASN, providerResolving, providerAnsweredAt, providerLookupFailedAt, now())) {
        ProviderGate.Verdict.Wait -> {
            // Remember whether the refused sweep had been forced.
            refusedSweepWasForced = force
            nodeCarryHeld =
                "No answer to /api/whoami from any address, so which network this is stays unknown " +
                    "and the fleet was not measured — nothing to file the result under"
            log("carry: NOT STARTED — the provider lookup never settled")
            return
        }
        is ProviderGate.Verdict.Refuse -> {
            refusedSweepWasForced = force
            // Log the refusal only when its reason changes.
            if (nodeCarryHeld != verdict.reason) log("carry: NOT STARTED — ${verdict.reason}")
            nodeCarryHeld = verdict.reason
            return
        }
        is ProviderGate.Verdict.Proceed -> Unit
    }

    // The network was not known when this sweep was asked for: release the pending refresh and
    // consider the sweep again now that the provider has answered.
    if (reason == "which network this is is not known yet") {
        // Only this generation's pending refresh is released; a newer refresh keeps its task and
        // its preparing flag.
        if (nodeCarryRefreshGeneration == refreshGeneration) {
            nodeCarryRefreshTask = null
            carryPreparing = false
        }
        considerNodeSweep(providerJustAnswered = true)
        return
    }

    // Reached only after a Proceed verdict, and only when the reason is not the unknown-network
    // one.
    guardedSweep {
        sweepNodeCarry(reason, resume = resume, isCutShortRetry = isCutShortRetry, isWithheldRetry = isWithheldRetry)
    }
}
