/*
 * Implements ProbeNatives by forwarding each call to the ZrProbes function of the same name, with
 * the arguments in the same order and the result returned unchanged. Every member except begin
 * takes a Long handle, the same type that begin returns, so the handle ties the probe calls to
 * progress, cancel and end.
 */
package com.valsalia.android.carry

/** The concrete binding — delegates one-to-one to [ZrProbes]. */
object ZrProbeNatives : ProbeNatives {
    override fun begin(): Long = ZrProbes.begin()
    override fun progress(handle: Long): Long = ZrProbes.progress(handle)
    override fun cancel(handle: Long) = ZrProbes.cancel(handle)
    override fun end(handle: Long) = ZrProbes.end(handle)
    /**
     * The auth probes take only params, a timeout in milliseconds and the handle, and return
     * ZrProbes' String result as is.
     */
    override fun realityAuth(params: String, timeoutMS: Int, handle: Long): String =
        ZrProbes.realityAuth(params, timeoutMS, handle)
    override fun vlessCarry(
        params: String, url: String, wantBytes: Long, timeoutMS: Int, handle: Long,
    ): String = ZrProbes.vlessCarry(params, url, wantBytes, timeoutMS, handle)
    /**
     * awgTCP carries two budgets, handshakeMS and timeoutMS, plus keyB64; swapping any of these
     * same-typed arguments would still compile, so the order must match ZrProbes.awgTCP.
     */
    override fun awgTCP(
        params: String, keyB64: String, url: String, wantBytes: Long, handshakeMS: Int, timeoutMS: Int, handle: Long,
    ): String = ZrProbes.awgTCP(params, keyB64, url, wantBytes, handshakeMS, timeoutMS, handle)
    override fun awgHandshake(
        params: String, keyB64: String, timeoutMS: Int, handle: Long,
    ): String = ZrProbes.awgHandshake(params, keyB64, timeoutMS, handle)
    /**
     * pmtu takes the key and both budgets but no url or wantBytes.
     */
    override fun pmtu(
        params: String, keyB64: String, handshakeMS: Int, timeoutMS: Int, handle: Long,
    ): String = ZrProbes.pmtu(params, keyB64, handshakeMS, timeoutMS, handle)
    override fun camouflage(params: String, timeoutMS: Int, handle: Long): String =
        ZrProbes.camouflage(params, timeoutMS, handle)
    override fun xhttpAuth(params: String, timeoutMS: Int, handle: Long): String =
        ZrProbes.xhttpAuth(params, timeoutMS, handle)
    /**
     * Each carry probe adds a url and a wantBytes count to the auth probe's arguments.
     */
    override fun xhttpCarry(
        params: String, url: String, wantBytes: Long, timeoutMS: Int, handle: Long,
    ): String = ZrProbes.xhttpCarry(params, url, wantBytes, timeoutMS, handle)
    override fun wsAuth(params: String, timeoutMS: Int, handle: Long): String =
        ZrProbes.wsAuth(params, timeoutMS, handle)
    override fun wsCarry(
        params: String, url: String, wantBytes: Long, timeoutMS: Int, handle: Long,
    ): String = ZrProbes.wsCarry(params, url, wantBytes, timeoutMS, handle)
    override fun apigwAuth(params: String, timeoutMS: Int, handle: Long): String =
        ZrProbes.apigwAuth(params, timeoutMS, handle)
    override fun apigwCarry(
        params: String, url: String, wantBytes: Long, timeoutMS: Int, handle: Long,
    ): String = ZrProbes.apigwCarry(params, url, wantBytes, timeoutMS, handle)
}
