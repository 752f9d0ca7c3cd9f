/*
 * Exposes the native libraries loaded in init as static Kotlin calls. Calls that carry text either
 * pass Strings straight to an external function or go through GoBytes. GoBytes hands native code a
 * UTF-8 copy, zeroes it after the call, and turns any byte reply into a String while wiping the
 * reply.
 */
package com.valsalia.gocore

import android.net.VpnService

/** JNI bridge to the Go core: WireGuard, home relays, tunnel requests and the xr engine. */
object GoCore {
    init {
        // GoRuntimeFence.enter runs before either library loads. The init block runs on first
        // access to GoCore, so every external call here comes after it.
        GoRuntimeFence.enter(GoRuntimeFence.Runtime.Tunnel)
        System.loadLibrary("wg-go")
        System.loadLibrary("zrjni")
    }

    @JvmStatic external fun version(): String

    @JvmStatic external fun wgTurnOn(settings: String, tunFd: Int): Int

    // The UAPI bytes are wiped after the native call.
    @JvmStatic
    fun wgSetConfig(handle: Int, uapi: String): Long = GoBytes.wiped(uapi) { nativeWgSetConfig(handle, it) }

    @JvmStatic private external fun nativeWgSetConfig(handle: Int, settings: ByteArray): Long

    @JvmStatic external fun wgTurnOff(handle: Int)

    @JvmStatic external fun wgBumpSockets(handle: Int)

    @JvmStatic external fun wgCounters(handle: Int): String

    /**
     * A null reply throws an IllegalStateException that names zrHomeResolve. The same pattern
     * holds for homeTurnOn and for the tunnel fetch, lookup, transfer, progress and ping wrappers.
     */
    @JvmStatic
    fun homeResolve(json: String): String = answered("zrHomeResolve", json, ::nativeHomeResolve)

    @JvmStatic
    private external fun nativeHomeResolve(params: ByteArray): ByteArray?

    @JvmStatic
    fun homeTurnOn(json: String, tunFd: Int): String =
        answered("zrHomeTurnOnAndroid", json) { nativeHomeTurnOn(it, tunFd) }

    @JvmStatic
    private external fun nativeHomeTurnOn(params: ByteArray, tunFd: Int): ByteArray?

    @JvmStatic
    fun homeSnapshot(handle: Int): String? = nativeHomeSnapshot(handle)?.let(::decoded)

    /**
     * A null reply here makes homeSnapshot return null instead of throwing. A non-null reply is
     * wiped once it is decoded.
     */
    @JvmStatic
    private external fun nativeHomeSnapshot(handle: Int): ByteArray?

    @JvmStatic
    fun homeSetRelayCache(directory: String, accessGroup: String = "") {
        // The nested wiped calls keep both encoded arrays alive for the single native call. The
        // inner call zeroes the accessGroup bytes first, and then the outer call zeroes the
        // directory bytes.
        GoBytes.wiped(directory) { dir ->
            GoBytes.wiped(accessGroup) { group -> nativeHomeSetRelayCache(dir, group) }
        }
    }

    @JvmStatic
    private external fun nativeHomeSetRelayCache(directory: ByteArray, accessGroup: ByteArray)

    /**
     * This call takes no input, so only the reply needs wiping. A null reply throws rather than
     * returning null.
     */
    @JvmStatic
    fun homeRefreshRelayList(): String =
        nativeHomeRefreshRelayList()?.let(::decoded)
            ?: throw IllegalStateException("zrHomeRefreshRelayList answered nothing")

    @JvmStatic
    private external fun nativeHomeRefreshRelayList(): ByteArray?

    @JvmStatic
    fun homeRelease(session: String) {
        GoBytes.wiped(session) { nativeHomeRelease(it) }
    }

    @JvmStatic private external fun nativeHomeRelease(session: ByteArray)

    /**
     * Because wiped is generic, the native Boolean comes back unchanged after the session bytes
     * are zeroed. tunnelCancel follows the same shape.
     */
    @JvmStatic
    fun homeCancel(session: String): Boolean = GoBytes.wiped(session, ::nativeHomeCancel)

    @JvmStatic private external fun nativeHomeCancel(session: ByteArray): Boolean

    @JvmStatic
    fun tunnelFetch(requestJson: String): String = answered("zrTunnelFetch", requestJson, ::nativeTunnelFetch)

    @JvmStatic private external fun nativeTunnelFetch(request: ByteArray): ByteArray?

    @JvmStatic
    fun tunnelLookup(requestJson: String): String = answered("zrTunnelLookup", requestJson, ::nativeTunnelLookup)

    @JvmStatic private external fun nativeTunnelLookup(request: ByteArray): ByteArray?

    @JvmStatic
    fun tunnelCancel(id: String): Boolean = GoBytes.wiped(id, ::nativeTunnelCancel)

    @JvmStatic private external fun nativeTunnelCancel(id: ByteArray): Boolean

    @JvmStatic
    fun tunnelTransfer(requestJson: String): String = answered("zrTunnelTransfer", requestJson, ::nativeTunnelTransfer)

    @JvmStatic private external fun nativeTunnelTransfer(request: ByteArray): ByteArray?

    @JvmStatic
    fun tunnelProgress(id: String): String = answered("zrTunnelProgress", id) { nativeTunnelProgress(it) }

    /**
     * tunnelProgress sends the bare id, not JSON, through answered, which only encodes the text as
     * UTF-8.
     */
    @JvmStatic private external fun nativeTunnelProgress(id: ByteArray): ByteArray?

    @JvmStatic
    fun tunnelPing(requestJson: String): String = answered("zrTunnelPing", requestJson, ::nativeTunnelPing)

    @JvmStatic private external fun nativeTunnelPing(request: ByteArray): ByteArray?

    // Traffic recording into a journal file.
    @JvmStatic external fun wgSetTrafficRecording(handle: Int, enabled: Boolean, journalPath: String, startedAt: Double): Int

    /**
     * This variant takes no handle, and journalPath crosses as a String, as do the xr and apigw
     * arguments below.
     */
    @JvmStatic external fun xrSetTrafficRecording(enabled: Boolean, journalPath: String, startedAt: Double): Int

    @JvmStatic
    external fun xrStart(configJson: String, tunFd: Int, maxMemory: Long, engine: String): String

    @JvmStatic external fun xrStats(): String

    @JvmStatic external fun xrStop(): String

    @JvmStatic external fun xrCloseAll(sockets: IntArray): Int

    @JvmStatic external fun setProtector(service: VpnService): String

    @JvmStatic external fun protectCounts(): LongArray

    @JvmStatic
    external fun apigwDoorStart(json: String): String

    @JvmStatic
    external fun apigwDoorStop(handle: Long)

    /**
     * These private shorthands forward to GoBytes, so the wrappers can pass native references
     * directly, as in answered(name, json, ::nativeTunnelPing).
     */
    private fun answered(call: String, json: String, native: (ByteArray) -> ByteArray?): String =
        GoBytes.answered(call, json, native)

    private fun decoded(bytes: ByteArray): String = GoBytes.decoded(bytes)
}
