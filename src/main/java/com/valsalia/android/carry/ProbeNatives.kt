package com.valsalia.android.carry

/**
 * The probe natives one process binds ([TunnelProbeNatives] in :tunnel, [ZrProbeNatives] in the app):
 * begin a probe, read its progress, cancel or end it, and the probes themselves, each answering
 * its result as a string. [GoProbes.table] hands them to the carry bridge.
 */
interface ProbeNatives {
    fun begin(): Long

    fun progress(handle: Long): Long

    fun cancel(handle: Long)

    fun end(handle: Long)

    fun realityAuth(params: String, timeoutMS: Int, handle: Long): String

    fun vlessCarry(params: String, url: String, wantBytes: Long, timeoutMS: Int, handle: Long): String

    fun awgTCP(params: String, keyB64: String, url: String, wantBytes: Long, handshakeMS: Int, timeoutMS: Int, handle: Long): String

    fun awgHandshake(params: String, keyB64: String, timeoutMS: Int, handle: Long): String

    fun pmtu(params: String, keyB64: String, handshakeMS: Int, timeoutMS: Int, handle: Long): String

    fun camouflage(params: String, timeoutMS: Int, handle: Long): String

    fun xhttpAuth(params: String, timeoutMS: Int, handle: Long): String

    fun xhttpCarry(params: String, url: String, wantBytes: Long, timeoutMS: Int, handle: Long): String

    fun wsAuth(params: String, timeoutMS: Int, handle: Long): String

    fun wsCarry(params: String, url: String, wantBytes: Long, timeoutMS: Int, handle: Long): String

    fun apigwAuth(params: String, timeoutMS: Int, handle: Long): String

    fun apigwCarry(params: String, url: String, wantBytes: Long, timeoutMS: Int, handle: Long): String
}
