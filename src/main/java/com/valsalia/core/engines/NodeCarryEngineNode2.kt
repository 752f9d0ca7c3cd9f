/*
 * For one server, queues on the task group one task per carry check that the book still shows as
 * Pending, and leaves finished checks untouched. Checks with an optional function are skipped
 * outright when that function is null. The AWG handshake and AWG carry share a single task that
 * first consults the dialling watch. Each auth step is paired with its carry step through road,
 * along with a message saying nothing was sent.
 */
package com.valsalia.core.engines

import com.valsalia.core.TaskGroup
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.Server

/**
 * Queues on [group] every carry check of [s] that is still pending in [book].
 */
internal suspend fun NodeCarryEngine.node2(
    group: TaskGroup<Unit>, book: NodeCarryEngine.Book, s: Server, dialling: NodeDialWatch?,
) {
    if (book.get(s.id, NodeCarryStep.FrontCarry)?.state == NodeCarryState.Pending) group.addTask { frontCarry(s, book) }
    // When authFn is null, no RealityAuth task is queued, so its entry in the book keeps whatever
    // state it already has.
    authFn?.let { auth ->
        if (book.get(s.id, NodeCarryStep.RealityAuth)?.state == NodeCarryState.Pending)
            group.addTask { realityAuth(s, book, auth) }
    }

    // AmneziaWG handshake and carry share one task.
    group.addTask {
        // A node that is being dialled right now is left alone.
        if (dialling?.mustLeaveAlone(s.id) == true) {
            // Each AWG step still pending gets the same result, so neither one stays Pending.
            val left = NodeCarryStepResult.notMeasured(
                "dialling", "left alone: this node is being dialled right now",
            )
            if (book.get(s.id, NodeCarryStep.AwgHandshake)?.state == NodeCarryState.Pending)
                book.set(s.id, NodeCarryStep.AwgHandshake, left, false)
            // The handshake write above passes false as a fourth argument, while this carry write
            // uses the default.
            if (book.get(s.id, awgCarryStep)?.state == NodeCarryState.Pending)
                book.set(s.id, awgCarryStep, left)
            return@addTask
        }

        // The shared body runs when either AWG step is still Pending, so a finished handshake does
        // not skip a pending carry.
        if (book.get(s.id, NodeCarryStep.AwgHandshake)?.state == NodeCarryState.Pending ||
            book.get(s.id, awgCarryStep)?.state == NodeCarryState.Pending
        ) {
            // awgCarryBody(s, book) returns a function, and the trailing () calls it inside
            // heavily.
            heavily { awgCarryBody(s, book)() }
        }
    }

    vlessFn?.let { vless -> if (book.get(s.id, NodeCarryStep.VlessCarry)?.state == NodeCarryState.Pending)
        // rungStep gets 100L * 1024 = 102400 here, against 32L * 1024 = 32768 for VlessAPI below.
        group.addTask { rungStep(s, book, NodeCarryStep.VlessCarry, 100L * 1024, vless) } }

    vlessAPIFn?.let { api -> if (book.get(s.id, NodeCarryStep.VlessAPI)?.state == NodeCarryState.Pending)
        group.addTask { rungStep(s, book, NodeCarryStep.VlessAPI, 32L * 1024, api) } }

    xhttpAuthFn?.let { auth ->
        if (book.get(s.id, NodeCarryStep.XhttpAuth)?.state == NodeCarryState.Pending)
            group.addTask {
                // Only the auth step's state is checked before queuing, and the carry step and its
                // function are handed to road along with it.
                road(s, book, NodeCarryStep.XhttpAuth, NodeCarryStep.XhttpCarry, auth, xhttpCarryFn,
                    "the XHTTP door did not open, so nothing was sent through it")
            }
    }

    wsAuthFn?.let { auth ->
        if (book.get(s.id, NodeCarryStep.WsAuth)?.state == NodeCarryState.Pending)
            group.addTask {
                road(s, book, NodeCarryStep.WsAuth, NodeCarryStep.WsCarry, auth, wsCarryFn,
                    "the CDN did not answer for this node's name, so nothing was sent through it")
            }
    }

    apigwAuthFn?.let { auth ->
        if (book.get(s.id, NodeCarryStep.ApigwAuth)?.state == NodeCarryState.Pending)
            group.addTask {
                road(s, book, NodeCarryStep.ApigwAuth, NodeCarryStep.ApigwCarry, auth, apigwCarryFn,
                    "the API Gateway door did not answer for its own name, so nothing was sent through it")
            }
    }
}
