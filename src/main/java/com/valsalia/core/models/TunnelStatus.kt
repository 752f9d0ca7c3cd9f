/*
 * Tunnel connection states, serialized under lowercase names like "connected" rather than the
 * constant names.
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TunnelStatus {
    @SerialName("disconnected") Disconnected,
    @SerialName("connecting") Connecting,
    @SerialName("connected") Connected,
    @SerialName("error") Error;
}
