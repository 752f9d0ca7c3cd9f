package com.valsalia.android.tunnel

import android.net.VpnService
import com.valsalia.gocore.GoCore

/**
 * The Go core's calls as the engines ([GoCalls]), the home link ([HomeGoCalls]) and the measure
 * desk ([TunnelDialer]) ask for them. An empty error string from the core is no error.
 */
internal class GoCoreCalls(private val service: VpnService, private val maxMemory: () -> Long) : GoCalls, HomeGoCalls, TunnelDialer {
    override fun wgTurnOn(uapi: String, tunFd: Int): Int = GoCore.wgTurnOn(uapi, tunFd)
    override fun wgTurnOff(handle: Int) = GoCore.wgTurnOff(handle)
    override fun wgSetConfig(handle: Int, uapi: String): Long = GoCore.wgSetConfig(handle, uapi)
    override fun wgBumpSockets(handle: Int) = GoCore.wgBumpSockets(handle)
    override fun wgCounters(handle: Int): String = GoCore.wgCounters(handle)
    override fun wgSetTrafficRecording(handle: Int, enabled: Boolean, journalPath: String, startedAt: Double): Int =
        GoCore.wgSetTrafficRecording(handle, enabled, journalPath, startedAt)
    override fun xrStart(config: String, tunFd: Int, engine: String): String? =
        GoCore.xrStart(config, tunFd, maxMemory(), engine).ifEmpty { null }
    override fun xrStop(): String? = GoCore.xrStop().ifEmpty { null }
    override fun xrSetTrafficRecording(enabled: Boolean, journalPath: String, startedAt: Double): Int =
        GoCore.xrSetTrafficRecording(enabled, journalPath, startedAt)
    override fun xrStats(): String = GoCore.xrStats()
    // GoCalls declares it and nothing calls it; the stand-in core holds no xray connections to close, so no count is made up.
    override fun xrCloseAll(): XrayClosed = throw UnsupportedOperationException("xrCloseAll has no caller here")
    override fun apigwDoorStart(request: String): String = GoCore.apigwDoorStart(request)
    override fun apigwDoorStop(handle: Long) = GoCore.apigwDoorStop(handle)

    // The core has no "off" form: protecting is set once, for this service.
    override fun protect(on: Boolean): String? = if (on) GoCore.setProtector(service).ifEmpty { null } else null
    override fun protectCounts(): LongArray? = GoCore.protectCounts()

    override fun homeSetRelayCache(directory: String) = GoCore.homeSetRelayCache(directory)
    override fun homeTurnOn(json: String, tunFd: Int): String = GoCore.homeTurnOn(json, tunFd)
    override fun homeSnapshot(handle: Int): String? = GoCore.homeSnapshot(handle)
    override fun homeCancel(session: String): Boolean = GoCore.homeCancel(session)
    override fun homeRelease(session: String) = GoCore.homeRelease(session)
    override fun homeRefreshRelayList(): String = GoCore.homeRefreshRelayList()
    override fun homeResolve(json: String): String = GoCore.homeResolve(json)

    override fun ping(requestJson: String): String = GoCore.tunnelPing(requestJson)
    override fun fetch(requestJson: String): String = GoCore.tunnelFetch(requestJson)
    override fun progress(id: String): String = GoCore.tunnelProgress(id)
    override fun cancel(id: String): Boolean = GoCore.tunnelCancel(id)
    override fun transfer(requestJson: String): String = GoCore.tunnelTransfer(requestJson)
    override fun lookup(requestJson: String): String = GoCore.tunnelLookup(requestJson)
}
