package com.valsalia.android.carry

import com.valsalia.android.home.ZrToken

/**
 * JNI bridge to the engine's auth and carry probes.
 *
 * Every probe takes one caller-owned job handle ([begin]/[cancel]/[end]). The UTF-8
 * bytes handed to the engine and the bytes it answers with are zeroed after each call.
 */
internal object ZrProbes {

    /**
     * Runs once, on first use of the object, so it always precedes every native call below.
     */
    init {
        ZrToken.load()
    }

    /** Allocates the cancellation job handle a probe passes to run. */
    fun begin(): Long = nativeBegin()

    /** Live progress of the job the handle owns. */
    fun progress(handle: Long): Long = nativeProgress(handle)

    /** Cancels the job the handle owns. */
    fun cancel(handle: Long) = nativeCancel(handle)

    /** Releases the handle. */
    fun end(handle: Long) = nativeEnd(handle)

    /** REALITY authentication probe. */
    fun realityAuth(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeRealityAuth(it, timeoutMS, handle) }

    /** VLESS request and measured transfer against [url]. */
    fun vlessCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, url) { p, u -> nativeVLESSCarry(p, u, wantBytes, timeoutMS, handle) }

    /** TCP over AmneziaWG against [url]. */
    fun awgTCP(
        params: String,
        keyB64: String,
        url: String,
        wantBytes: Long,
        handshakeMS: Int,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, keyB64, url) { p, k, u ->
            nativeAWGTCP(p, k, u, wantBytes, handshakeMS, timeoutMS, handle)
        }

    /** AmneziaWG handshake readiness probe. */
    fun awgHandshake(params: String, keyB64: String, timeoutMS: Int, handle: Long): String =
        answered(params, keyB64) { p, k -> nativeAWGHandshake(p, k, timeoutMS, handle) }

    /** Path MTU probe. */
    fun pmtu(params: String, keyB64: String, handshakeMS: Int, timeoutMS: Int, handle: Long): String =
        answered(params, keyB64) { p, k -> nativePMTU(p, k, handshakeMS, timeoutMS, handle) }

    /** Camouflage probe. */
    fun camouflage(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeCamouflage(it, timeoutMS, handle) }

    /** SplitHTTP/XHTTP open-path proof. */
    fun xhttpAuth(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeXHTTPAuth(it, timeoutMS, handle) }

    /** SplitHTTP/XHTTP request and response-body carry against [url]. */
    fun xhttpCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, url) { p, u ->
            nativeXHTTPCarry(p, u, wantBytes, timeoutMS, handle)
        }

    /** WebSocket path proof. */
    fun wsAuth(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeWSAuth(it, timeoutMS, handle) }

    /** WebSocket request/body-drain proof against [url]. */
    fun wsCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, url) { p, u ->
            nativeWSCarry(p, u, wantBytes, timeoutMS, handle)
        }

    /** API Gateway WebSocket path proof. */
    fun apigwAuth(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeAPIGWAuth(it, timeoutMS, handle) }

    /** API Gateway request/body-drain proof against [url]. */
    fun apigwCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, url) { p, u ->
            nativeAPIGWCarry(p, u, wantBytes, timeoutMS, handle)
        }

    /** Encodes the text as UTF-8, runs the call and zeroes the buffer afterwards. */
    private inline fun answered(paramsJSON: String, call: (ByteArray) -> ByteArray?): String {
        // Encoded before the try, so a failure here leaves nothing to zero.
        val params = paramsJSON.toByteArray(Charsets.UTF_8)
        return try {
            text(call(params))
        } finally {
            // In finally, so the input bytes are zeroed even when the native call or decoding
            // throws. The source String itself is untouched and stays in memory.
            params.fill(0)
        }
    }

    /**
     * Each overload differs only in how many texts it encodes. The lambda receives the arrays in
     * the same order the texts are given.
     */
    private inline fun answered(
        paramsJSON: String,
        secondText: String,
        call: (ByteArray, ByteArray) -> ByteArray?,
    ): String {
        val params = paramsJSON.toByteArray(Charsets.UTF_8)
        val second = secondText.toByteArray(Charsets.UTF_8)
        return try {
            // A null native answer becomes "", so callers cannot tell it apart from an empty
            // answer.
            text(call(params, second))
        } finally {
            params.fill(0)
            // Both buffers are cleared after every call, including a timed-out or cancelled one.
            second.fill(0)
        }
    }

    private inline fun answered(
        paramsJSON: String,
        secondText: String,
        thirdText: String,
        call: (ByteArray, ByteArray, ByteArray) -> ByteArray?,
    ): String {
        val params = paramsJSON.toByteArray(Charsets.UTF_8)
        // Call order is params, secondText, thirdText, which for awgTCP means key, then url.
        val second = secondText.toByteArray(Charsets.UTF_8)
        val third = thirdText.toByteArray(Charsets.UTF_8)
        return try {
            text(call(params, second, third))
        } finally {
            params.fill(0)
            second.fill(0)
            third.fill(0)
        }
    }

    /** Decodes a native answer (empty when null) and zeroes it. */
    private fun text(value: ByteArray?): String =
        if (value == null) {
            ""
        } else {
            // Decoding happens before the zeroing, so the returned String is a separate copy that
            // stays readable after the array is cleared.
            try {
                String(value, Charsets.UTF_8)
            } finally {
                // Zeroes the engine's answer array whether or not UTF-8 decoding succeeds.
                value.fill(0)
            }
        }

    @JvmStatic private external fun nativeBegin(): Long
    @JvmStatic private external fun nativeProgress(handle: Long): Long
    @JvmStatic private external fun nativeCancel(handle: Long)
    @JvmStatic private external fun nativeEnd(handle: Long)
    /**
     * Every probe takes the handle from begin(). The same handle drives progress and cancel while
     * the probe runs, and end releases it afterwards.
     */
    @JvmStatic private external fun nativeRealityAuth(
        params: ByteArray,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeVLESSCarry(
        params: ByteArray,
        url: ByteArray,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeAWGTCP(
        params: ByteArray,
        keyB64: ByteArray,
        url: ByteArray,
        wantBytes: Long,
        handshakeMS: Int,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeAWGHandshake(
        params: ByteArray,
        keyB64: ByteArray,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativePMTU(
        params: ByteArray,
        keyB64: ByteArray,
        handshakeMS: Int,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeCamouflage(
        params: ByteArray,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeXHTTPAuth(
        params: ByteArray,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeXHTTPCarry(
        params: ByteArray,
        url: ByteArray,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeWSAuth(
        params: ByteArray,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeWSCarry(
        params: ByteArray,
        url: ByteArray,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeAPIGWAuth(
        params: ByteArray,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeAPIGWCarry(
        params: ByteArray,
        url: ByteArray,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?
}
