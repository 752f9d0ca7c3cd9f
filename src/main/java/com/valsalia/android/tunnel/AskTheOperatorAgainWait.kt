/*
 * Sleeps for the pause and re-asks the operator, then waits the operator window; if the walk is
 * still waiting, it logs this and reports no operator.
 */
package com.valsalia.android.tunnel

import kotlin.time.Duration

internal suspend fun TunnelController.askTheOperatorAgainWait(
    hands: SessionSweepHands,
    pause: Duration,
    session: TunnelController.AiSession,
) {
    hands.sleep(pause)
    val still = ai
    // A newer session in ai, or an ended one, skips the re-ask.
    if (still === session && !session.ended) {
        session.ask?.ask(
            "asked again after ${pause.inWholeSeconds} s",
            Duration.ZERO,
        )
    }
    hands.sleep(TunnelController.AI_OPERATOR_WAIT)
    aiLater(session) {
        if (session.walk.waiting) {
            aiTape("fleet: no operator was heard within ${TunnelController.AI_OPERATOR_WAIT.inWholeSeconds} s")
            operatorCame(session, null, false)
        }
    }
}
