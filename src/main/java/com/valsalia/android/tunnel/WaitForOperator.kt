package com.valsalia.android.tunnel

/**
 * Sleeps for the operator wait time, then schedules giving up if no operator came.
 *
 * @param hands the hands that provide the sleep.
 *
 * @param controller the tunnel controller to report to.
 *
 * @param session the AI session that waits.
 */
internal suspend fun waitForOperator(
    hands: SessionSweepHands,
    controller: TunnelController,
    session: TunnelController.AiSession,
) {
    hands.sleep(TunnelController.AI_OPERATOR_WAIT)
    // The waiting check runs inside giveUpIfNoOperator, so an operator heard during the sleep
    // stops the give-up.
    controller.aiLater(session) { giveUpIfNoOperator(session, controller) }
}
