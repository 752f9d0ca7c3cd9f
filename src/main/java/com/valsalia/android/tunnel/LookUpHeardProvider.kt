package com.valsalia.android.tunnel

import com.valsalia.android.central.CentralEndpoint
import com.valsalia.core.models.ExtensionDoorNote

/**
 * Records the provider lookup door, if any, and reports an unknown operator when the ask is still current.
 *
 * @param ask the provider lookup ask.
 *
 * @param number the ask number to check against.
 *
 * @param lookupDoor the door that answered the provider lookup, or null.
 *
 * @param controller the tunnel controller to report to.
 *
 * @param session the AI session the ask belongs to.
 *
 * @param asked the time the provider lookup was asked.
 */
internal suspend fun lookUpHeardProvider(
    ask: TunnelController.ProviderAsk,
    number: Long,
    lookupDoor: CentralEndpoint.AnsweredDoor?,
    controller: TunnelController,
    session: TunnelController.AiSession,
    asked: Long,
) {
    // An ask that is no longer current records no door and reports nothing.
    if (ask.isCurrent(number)) {
        // The door is noted before the report; a null door skips only the note.
        lookupDoor?.let { ask.heard(number, it, ExtensionDoorNote.Ask.Provider, asked) }
        controller.operatorUnknown(session, number)
    }
}
