/*
 * Asks the controller for an intent on each family of the plan concurrently within the caller's
 * scope, and returns every family paired with its result, in plan order.
 */
package com.valsalia.android.tunnel

import com.valsalia.core.client.CentralClient
import com.valsalia.core.logic.FleetPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.askTheDoorsAnswers(
    plan: FleetPlan,
    controller: TunnelController,
): List<Pair<String, Result<CentralClient.IntentResult>>> =
    plan.families.map { family ->
        async {
            family to controller.askIntent(plan.serverID, family)
        }
    }.awaitAll()
