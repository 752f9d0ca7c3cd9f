package com.valsalia.android.tunnel

import com.valsalia.android.central.CentralEndpoint
import com.valsalia.core.models.ExtensionDoorNote
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server

/**
 * Records the lookup and list doors, if any, and reports the answered operator when the ask is still current.
 *
 * @param ask the provider lookup ask.
 *
 * @param number the ask number to check against.
 *
 * @param lookupDoor the door that answered the provider lookup, or null.
 *
 * @param listDoor the door that answered the server list request, or null.
 *
 * @param controller the tunnel controller to report to.
 *
 * @param session the AI session the ask belongs to.
 *
 * @param handed the public place that was looked up.
 *
 * @param asn the provider's AS number.
 *
 * @param landed the servers for that provider.
 *
 * @param asked the time the provider lookup was asked.
 *
 * @param listAsked the time the server list was asked.
 */
internal suspend fun lookUpAnswered(
    ask: TunnelController.ProviderAsk,
    number: Long,
    lookupDoor: CentralEndpoint.AnsweredDoor?,
    listDoor: CentralEndpoint.AnsweredDoor?,
    controller: TunnelController,
    session: TunnelController.AiSession,
    handed: PublicPlace,
    asn: Long,
    landed: List<Server>?,
    asked: Long,
    listAsked: Long,
) {
    // An ask that is no longer current drops the whole answer: no door is noted and
    // operatorAnswered is not called.
    if (ask.isCurrent(number)) {
        // Each door is noted with its own ask kind and time: Provider with asked.
        lookupDoor?.let { ask.heard(number, it, ExtensionDoorNote.Ask.Provider, asked) }
        // List goes with listAsked; a null door skips only its own note.
        listDoor?.let { ask.heard(number, it, ExtensionDoorNote.Ask.List, listAsked) }
        // Reports whether or not either door was null.
        controller.operatorAnswered(session, handed, asn, landed, number)
    }
}
