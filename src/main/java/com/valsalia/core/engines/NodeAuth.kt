/*
 * Records the RealityAuth step as running for the server before calling authFn, then overwrites
 * that same step with the result authFn returns.
 */
package com.valsalia.core.engines

import com.valsalia.core.engines.NodeCarryEngine.Book
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

internal suspend fun nodeAuth(
    book: Book,
    server: Server,
    authFn: suspend (Server) -> NodeCarryStepResult,
) {
    book.set(server.id, NodeCarryStep.RealityAuth, NodeCarryStepResult.running(null, null))
    val result = authFn(server)
    book.set(server.id, NodeCarryStep.RealityAuth, result)
}
