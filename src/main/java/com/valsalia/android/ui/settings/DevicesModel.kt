package com.valsalia.android.ui.settings

import com.valsalia.core.models.DeviceListItem
import java.time.Instant

/**
 * How long ago a device was last seen, in words a person reads. A missing or
 * unparseable date reads as "Never seen".
 */
fun lastSeenText(device: DeviceListItem, now: Instant = Instant.now()): String {
    // A null lastSeen skips parsing, and a null parse result takes the same early return.
    val lastSeen = device.lastSeen?.let { ServerDate.parse(it) }
        ?: return "Never seen"
    return "Last seen ${RelativeAge.text(lastSeen, now)}"
}
