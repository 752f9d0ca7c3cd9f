package com.valsalia.android.tunnel

import com.valsalia.core.client.CentralClient
import com.valsalia.core.logic.FleetPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fans out the answer: one intent request per family in [plan], in parallel, then awaits them all.
 */
internal class FleetConnectAnswers(
    private val plan: FleetPlan,
    private val controller: TunnelController,
    private val serverID: Long,
) {
    suspend fun answer(scope: CoroutineScope): List<Pair<String, Result<CentralClient.IntentResult>>> {
        // Every request starts before any is awaited; an empty family list yields an empty list.
        val answers = plan.families.map { family ->
            scope.async { FleetConnectAnswer(family, controller, serverID).answer() }
        }
        // Results keep plan.families order, not completion order.
        return answers.awaitAll()
    }
}
