package com.valsalia.core.config

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Fixed targets for the Reach checks: the panel as the load-bearing target, a sibling for
 * diagnostic context, and a third-party control endpoint.
 */
object ReachTargets {
    const val apiName = "api.vendor.example"
    /**
     * Holds the same value as expectedPanelAddresses; the two are separate literals, so change
     * both together.
     */
    const val panelAddress = "203.0.113.20"
    const val panelName = "manage.vendor.example"
    /**
     * HTTPS port, matching the scheme of panel.
     */
    const val panelPort = 443

    /** The load-bearing target: the health endpoint on the central host. */
    val panel: HttpUrl = "https://api.vendor.example/healthz".toHttpUrl()

    /** The fixed names of the central host (api + manage). */
    val centralNames: List<String> = listOf("api.vendor.example", "manage.vendor.example")

    val expectedPanelAddresses: List<String> = listOf("203.0.113.20")

    /** Diagnostic-only sibling target. */
    val sibling: HttpUrl = "https://notes.vendor.example/".toHttpUrl()

    /** Control: a third-party plain-HTTP 204 endpoint. */
    val control: HttpUrl = "http://connectivitycheck.gstatic.com/generate_204".toHttpUrl()

    /**
     * Fractional seconds: 3.5.seconds is 3500 ms.
     */
    val probeTimeout: Duration = 3.5.seconds
}
