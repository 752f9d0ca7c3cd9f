/*
 * Gives the carry read its target: a URL that a system property can redirect, the host derived
 * from that URL, and a ready-made result for when the name does not resolve.
 */
package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStepResult
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object NodeCarryTarget {

    val nameRetryAfter: Duration = 3.toDuration(DurationUnit.SECONDS)

    /**
     * Asks for 102400 bytes, which is 100 KiB; the `valsalia.volume.url` setting points it at this machine.
     */
    val carryTargetURL: String
        get() = System.getProperty("valsalia.volume.url")?.let { "$it?bytes=102400" } ?: "https://speed.cloudflare.com/__down?bytes=102400"

    val host: String
        get() = NodeCarryBridge.host(carryTargetURL) ?: carryTargetURL

    /**
     * Because this is a getter, each read builds a new result from the current URL.
     */
    val unresolved: NodeCarryStepResult
        get() = NodeCarryStepResult.ours(
            "no name",
            "$carryTargetURL did not resolve on this device, so the read had nowhere to go",
        )
}
