package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

/** A rung's step: runs [run] on [server], and on every progress tick marks the first byte and, while the step
 *  is still unsettled, books it as running against [budgetMillis]. */
private suspend fun rungStepAnswer(
    run: suspend (Server, Boolean, (Long) -> Unit) -> NodeCarryStepResult,
    server: Server,
    first: NodeCarryEngine.FirstByte,
    book: NodeCarryEngine.Book,
    step: NodeCarryStep,
    budgetMillis: Long,
): NodeCarryStepResult = run(server, true) { elapsedMillis ->
    first.saw(elapsedMillis)
    // A late tick must not overwrite a step that has already settled with a running result.
    book.setIfUnsettled(server.id, step, NodeCarryStepResult.running(elapsedMillis, budgetMillis))
}
