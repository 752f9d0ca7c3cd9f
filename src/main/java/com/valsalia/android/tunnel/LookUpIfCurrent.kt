package com.valsalia.android.tunnel

/**
 * Reports an unknown operator when the ask is still current.
 *
 * @param ask the provider lookup ask.
 *
 * @param number the ask number to check against.
 *
 * @param controller the tunnel controller to report to.
 *
 * @param session the AI session the ask belongs to.
 */
internal suspend fun lookUpIfCurrent(
    ask: TunnelController.ProviderAsk,
    number: Long,
    controller: TunnelController,
    session: TunnelController.AiSession,
) {
    // Without this check, an ask that is no longer current could still report an unknown operator
    // for the session.
    if (ask.isCurrent(number)) controller.operatorUnknown(session, number)
}
