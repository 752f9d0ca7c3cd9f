/*
 * Serializable batch of device events with a cursor; the flags check whether any event is revoked,
 * servers-changed or a message.
 */
package com.valsalia.core.models

import kotlinx.serialization.Serializable

@Serializable
public data class EventsResponse(
    val cursor: Long,
    val events: List<DeviceEvent>,
) {
    /**
     * Each flag is false when the event list is empty.
     */
    public val containsRevoked: Boolean get() = events.any { it.isRevoked }
    public val containsServersChanged: Boolean get() = events.any { it.isServersChanged }
    public val containsMessage: Boolean get() = events.any { it.isMessage }
}
