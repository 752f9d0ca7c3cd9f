/*
 * Presents TunnelProbes as a ProbeNatives, which TunnelGoProbes hands to GoProbes.table to build
 * the bridge's probe table. Each override passes its arguments through unchanged and returns
 * whatever TunnelProbes returns, so string conversion, zeroing of byte copies and the
 * null-to-empty answer all happen there. Because every call touches TunnelProbes, the first call
 * runs that object's init, which throws IllegalStateException outside :tunnel. The JVM wraps that
 * exception in ExceptionInInitializerError, and later calls fail with NoClassDefFoundError.
 */
package com.valsalia.android.carry

// Forwards every probe call to TunnelProbes; the library loads with that object, on first call.
object TunnelProbeNatives : ProbeNatives {
    /**
     * Yields the Long from nativeBegin, and every other call here takes a Long handle alongside
     * its own arguments.
     */
    override fun begin() = TunnelProbes.begin()

    /**
     * progress, cancel and end each pass only the handle to their native, and of the three only
     * progress returns a value, a Long.
     */
    override fun progress(handle: Long) = TunnelProbes.progress(handle)

    override fun cancel(handle: Long) = TunnelProbes.cancel(handle)

    override fun end(handle: Long) = TunnelProbes.end(handle)

    override fun realityAuth(params: String, timeoutMS: Int, handle: Long) =
        TunnelProbes.realityAuth(params, timeoutMS, handle)

    override fun vlessCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ) = TunnelProbes.vlessCarry(params, url, wantBytes, timeoutMS, handle)

    /**
     * This is the widest call. TunnelProbes turns params, keyB64 and url into three UTF-8 byte
     * copies, while wantBytes, handshakeMS and timeoutMS go through untouched.
     */
    override fun awgTCP(
        params: String,
        keyB64: String,
        url: String,
        wantBytes: Long,
        handshakeMS: Int,
        timeoutMS: Int,
        handle: Long,
    ) = TunnelProbes.awgTCP(params, keyB64, url, wantBytes, handshakeMS, timeoutMS, handle)

    override fun awgHandshake(
        params: String,
        keyB64: String,
        timeoutMS: Int,
        handle: Long,
    ) = TunnelProbes.awgHandshake(params, keyB64, timeoutMS, handle)

    override fun pmtu(
        params: String,
        keyB64: String,
        handshakeMS: Int,
        timeoutMS: Int,
        handle: Long,
    ) = TunnelProbes.pmtu(params, keyB64, handshakeMS, timeoutMS, handle)

    override fun camouflage(params: String, timeoutMS: Int, handle: Long) =
        TunnelProbes.camouflage(params, timeoutMS, handle)

    override fun xhttpAuth(params: String, timeoutMS: Int, handle: Long) =
        TunnelProbes.xhttpAuth(params, timeoutMS, handle)

    override fun xhttpCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ) = TunnelProbes.xhttpCarry(params, url, wantBytes, timeoutMS, handle)

    override fun wsAuth(params: String, timeoutMS: Int, handle: Long) =
        TunnelProbes.wsAuth(params, timeoutMS, handle)

    override fun wsCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ) = TunnelProbes.wsCarry(params, url, wantBytes, timeoutMS, handle)

    override fun apigwAuth(params: String, timeoutMS: Int, handle: Long) =
        TunnelProbes.apigwAuth(params, timeoutMS, handle)

    override fun apigwCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ) = TunnelProbes.apigwCarry(params, url, wantBytes, timeoutMS, handle)
}
