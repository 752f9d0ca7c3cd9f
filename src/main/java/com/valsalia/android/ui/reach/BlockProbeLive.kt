package com.valsalia.android.ui.reach

import com.valsalia.android.tunnel.TunnelRoadReading
import com.valsalia.core.config.ReachTargets
import com.valsalia.core.engines.BlockProbe
import com.valsalia.core.engines.RawReach
import com.valsalia.core.logic.CaptivePortal
import com.valsalia.core.logic.DiagnosticText
import com.valsalia.core.models.BlockDiagnosis
import java.io.IOException
import javax.net.SocketFactory
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [BlockProbe] over the live road under the tunnel: the panel's name looked up, the panel asked by
 * name and by address, a sibling of ours and the outside control, each through the road's own
 * sockets and within [ReachTargets.probeTimeout].
 */
object BlockProbeLive {
    suspend fun run(reading: TunnelRoadReading): BlockDiagnosis {
        val road = reading.best()
        val physical = road?.let { TunnelRoadReading.physicalOf(it) }
        val sockets = physical?.sockets ?: SocketFactory.getDefault()
        // Redirects are answers of their own: a portal's redirect must not reach the control's 204.
        val http = OkHttpClient.Builder()
            .socketFactory(sockets)
            .callTimeout(ReachTargets.probeTimeout.toJavaDuration())
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        val probe = BlockProbe(
            lookup = {
                val found = RawReach.resolve(ReachTargets.panel.host)
                BlockDiagnosis.Lookup.of(found.addresses, ReachTargets.expectedPanelAddresses, found.detail)
            },
            name = { reach(http, ReachTargets.panel) },
            address = {
                val tried = RawReach.tcp(ReachTargets.panelAddress, ReachTargets.panelPort, ReachTargets.probeTimeout, sockets)
                (if (tried.ok) BlockDiagnosis.Reach.Reachable else BlockDiagnosis.Reach.Unreachable) to tried.detail
            },
            sibling = { reach(http, ReachTargets.sibling) },
            control = {
                val status = status(http, ReachTargets.control)
                when {
                    status.first == null -> BlockDiagnosis.Control.Unreachable
                    CaptivePortal.canaryResult(status.first) == CaptivePortal.CanaryResult.Open -> BlockDiagnosis.Control.Open
                    else -> BlockDiagnosis.Control.Intercepted
                } to status.second
            },
        )
        return probe.run(
            BlockProbe.Path(
                hasPhysicalInterface = physical != null,
                supportsIPv4 = road?.table?.entries.orEmpty().any { it.ipv4.isNotEmpty() },
                name = physical?.name.orEmpty(),
            ),
        )
    }

    /** Any HTTP answer means the road to [url] is open. */
    private suspend fun reach(http: OkHttpClient, url: HttpUrl): Pair<BlockDiagnosis.Reach, String> {
        val (code, detail) = status(http, url)
        return (if (code != null) BlockDiagnosis.Reach.Reachable else BlockDiagnosis.Reach.Unreachable) to detail
    }

    /** The status [url] answers with, or null with the failure's words when nothing answered. */
    private suspend fun status(http: OkHttpClient, url: HttpUrl): Pair<Int?, String> = withContext(Dispatchers.IO) {
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use { it.code to "HTTP ${it.code}" }
        } catch (e: IOException) {
            null to DiagnosticText.condense(e.toString())
        }
    }
}
