package com.valsalia.core.logic

import com.valsalia.core.client.CentralClient

/**
 * Turns the answer to a connect intent into what the caller does next. A failure to ask
 * lets the connection proceed.
 */
object ConnectIntentGate {
    enum class Verdict { Proceed, NodeUnavailable, StaleList, DialAgainstRefusal }

    /**
     * [keepingASession] turns a NodeUnavailable answer into [Verdict.DialAgainstRefusal].
     */
    fun verdict(
        outcome: Result<CentralClient.IntentResult>,
        keepingASession: Boolean = false,
    ): Verdict = outcome.fold(
        onSuccess = {
            when (it) {
                CentralClient.IntentResult.Ready -> Verdict.Proceed
                // Only this answer depends on keepingASession. Ready and StaleList map the same
                // either way.
                CentralClient.IntentResult.NodeUnavailable ->
                    if (keepingASession) Verdict.DialAgainstRefusal else Verdict.NodeUnavailable
                CentralClient.IntentResult.StaleList -> Verdict.StaleList
            }
        },
        onFailure = { Verdict.Proceed },
    )
}
