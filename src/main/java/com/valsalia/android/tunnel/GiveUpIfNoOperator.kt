package com.valsalia.android.tunnel

/**
 * Gives up waiting for an operator when the session is still waiting.
 *
 * @param session the AI session that waits.
 *
 * @param controller the tunnel controller to report to.
 */
internal suspend fun giveUpIfNoOperator(
    session: TunnelController.AiSession,
    controller: TunnelController,
) {
    // A session that is no longer waiting gets no log line and no report.
    if (!session.walk.waiting) return
    controller.aiTape("fleet: no operator was heard within ${TunnelController.AI_OPERATOR_WAIT.inWholeSeconds} s")
    controller.operatorCame(session, null, false)
}
