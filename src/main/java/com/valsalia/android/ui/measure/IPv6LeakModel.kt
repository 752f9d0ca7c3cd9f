package com.valsalia.android.ui.measure

import android.content.Context
import com.valsalia.android.journal.Journal
import com.valsalia.android.tunnel.PlanSplit
import com.valsalia.android.tunnel.TunnelRoadReading
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.sites.OkHttpResourceFetch
import com.valsalia.core.client.awaitResponse
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.IPv6LeakProbe
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * The client-side IPv6 verdict, following the tunnel. [IPv6Verdict] holds the verdict strings;
 * this fires once when a fleet tunnel settles, gates the probe on the road's global IPv6, and logs
 * the verdict.
 *
 * The probe's address is read through the physical road's socket factory, with a short-lived
 * OkHttp client bound to that factory.
 */
class IPv6LeakModel(
    private val scope: CoroutineScope,
    private val hasGlobalIPv6: () -> Boolean,
    private val fetch: suspend (HttpUrl) -> String?,
    private val io: CoroutineContext = Dispatchers.IO,
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
) {
    // The `since` of the last tunnel given a verdict. Only one key is kept, so a different tunnel
    // replaces it.
    private var followed: Long? = null

    /**
     * Fire on the first sighting of a connected fleet tunnel. `since` keys the tunnel, so the same
     * tunnel reaching here twice yields one verdict.
     */
    fun noteTunnelState(state: TunnelState) {
        // Every early return here happens before claim(), so a tunnel seen before its fleet phase
        // is Connected can still get its verdict on a later state.
        val connected = state as? TunnelState.Connected ?: return
        if (connected.target !is TunnelTarget.Fleet) return
        val fleet = connected.fleet ?: return
        if (fleet.phase != FleetSessionReport.Phase.Connected) return
        // Claimed only after all gates pass. Once claimed, repeated states for the same `since`
        // log nothing.
        if (!claim(connected.since)) return
        // Read from this state before launching, so the verdict pairs with the routing of the
        // tunnel just claimed.
        val ipv6Direct = PlanSplit.ipv6Direct(connected.russianRouting)
        scope.launch(io) {
            // The global-IPv6 check and the fetch both run on [io], off the caller's thread.
            log(IPv6Verdict.line(IPv6LeakProbe.read(hasGlobalIPv6(), fetch), ipv6Direct))
        }
    }

    /**
     * Atomic "follow this session at most once."
     */
    private fun claim(session: Long): Boolean =
        synchronized(this) {
            // Compare and set under one lock, so two concurrent calls with the same key cannot
            // both return true.
            if (followed == session) {
                false
            } else {
                followed = session
                true
            }
        }

    companion object {
        private const val TAG = "ValsaLiaUI"

        /**
         * The real model. OkHttp framing like [OkHttpResourceFetch], but a fresh short-lived client
         * per probe because the bound socket factory belongs to the physical road.
         */
        fun of(
            context: Context,
            scope: CoroutineScope,
        ): IPv6LeakModel {
            val reading = TunnelRoadReading.of(context)
            return IPv6LeakModel(
                scope = scope,
                hasGlobalIPv6 = { reading.best()?.table?.hasGlobalIPv6() == true },
                fetch = { url -> trace(reading, url) },
            )
        }

        /**
         * One probe body-read: a bare one-request GET through the physical road's socket factory.
         * The client is shut down as soon as the call ends. `null` on an I/O failure or when no
         * physical road or socket factory is up.
         */
        internal suspend fun trace(
            road: TunnelRoadReading,
            url: HttpUrl,
        ): String? {
            // With no physical road or socket factory, returns before any client is built, so
            // there is nothing to shut down.
            val sockets = road.physical()?.sockets ?: return null
            val timeout = IPv6LeakProbe.timeout.toJavaDuration()
            // One timeout covers connect, read, write and the whole call, and there is no retry. A
            // probe is bounded by a single timeout span.
            val client =
                OkHttpResourceFetch.newBase()
                    .newBuilder()
                    .socketFactory(sockets)
                    .connectTimeout(timeout)
                    .readTimeout(timeout)
                    .writeTimeout(timeout)
                    .callTimeout(timeout)
                    .retryOnConnectionFailure(false)
                    .build()
            return try {
                val request =
                    Request.Builder()
                        .url(url)
                        // One short-lived client per probe, so ask for the connection to close.
                        .header("Connection", "close")
                        .get()
                        .build()
                // use() closes the response after the body is read in full.
                client.newCall(request).awaitResponse().use { it.body.bytes().decodeToString() }
            } catch (e: IOException) {
                null
            } finally {
                // Runs on success and failure alike. The client is discarded after this call, so
                // its threads and pooled connections are released here.
                client.dispatcher.executorService.shutdown()
                client.connectionPool.evictAll()
            }
        }
    }
}
