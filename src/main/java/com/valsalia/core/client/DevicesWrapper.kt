/*
 * Gives kotlinx.serialization an object holding one devices list of device items.
 */
package com.valsalia.core.client

import com.valsalia.core.models.DeviceListItem
import kotlinx.serialization.Serializable

@Serializable
internal data class DevicesWrapper(val devices: List<DeviceListItem>)
