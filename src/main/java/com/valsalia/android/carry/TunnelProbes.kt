/*
 * Loads the tunnel probe JNI library and wraps each native probe so that callers deal only in
 * Strings. Each probe that takes text turns its String arguments into fresh UTF-8 byte arrays and
 * calls the native inside one of the answered helpers. It then decodes the native's byte answer
 * into a String and zeroes every array it handled, whether the native returns or throws. Object
 * initialisation comes first: it refuses any process but :tunnel, forces GoCore's class
 * initialiser to run, and only then loads the library, so no native here is reachable without
 * those steps.
 */
package com.valsalia.android.carry

import com.valsalia.gocore.GoCore

object TunnelProbes {
    init {
        // Refuse outside :tunnel, initialise GoCore's class, then load the library.
        TunnelProcess.refusal("libzrtunnelprobejni.so (TunnelProbes)")
            ?.let { throw IllegalStateException(it) }
        // Passing true as initialize runs GoCore's static initialisers now, so they finish before
        // System.loadLibrary below; obtaining GoCore::class.java alone would not run them.
        Class.forName(GoCore::class.java.name, true, GoCore::class.java.classLoader)
        // Maps to the platform file name libzrtunnelprobejni.so, the same name that the refusal
        // message above quotes.
        System.loadLibrary("zrtunnelprobejni")
    }

    /**
     * begin, progress, cancel and end pass Longs straight through, with no byte arrays to convert
     * or clear.
     */
    fun begin() = nativeBegin()

    fun progress(handle: Long) = nativeProgress(handle)

    fun cancel(handle: Long) = nativeCancel(handle)

    fun end(handle: Long) = nativeEnd(handle)

    fun realityAuth(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeRealityAuth(it, timeoutMS, handle) }

    fun vlessCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, url) {
            // d is the params copy and t the url copy, in the order that answered received them;
            // wantBytes, timeoutMS and handle are captured from the enclosing call.
            d, t -> nativeVLESSCarry(d, t, wantBytes, timeoutMS, handle)
        }

    fun awgTCP(
        params: String,
        keyB64: String,
        url: String,
        wantBytes: Long,
        handshakeMS: Int,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, keyB64, url) {
            // d, k and t are the UTF-8 copies of params, keyB64 and url, and all three are zeroed
            // after the native returns or throws.
            d, k, t ->
            nativeAWGTCP(d, k, t, wantBytes, handshakeMS, timeoutMS, handle)
        }

    fun awgHandshake(
        params: String,
        keyB64: String,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, keyB64) { d, k -> nativeAWGHandshake(d, k, timeoutMS, handle) }

    fun pmtu(
        params: String,
        keyB64: String,
        handshakeMS: Int,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, keyB64) {
            d, k -> nativePMTU(d, k, handshakeMS, timeoutMS, handle)
        }

    fun camouflage(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeCamouflage(it, timeoutMS, handle) }

    fun xhttpAuth(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeXHTTPAuth(it, timeoutMS, handle) }

    fun xhttpCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, url) {
            d, t -> nativeXHTTPCarry(d, t, wantBytes, timeoutMS, handle)
        }

    fun wsAuth(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeWSAuth(it, timeoutMS, handle) }

    fun wsCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, url) {
            d, t -> nativeWSCarry(d, t, wantBytes, timeoutMS, handle)
        }

    fun apigwAuth(params: String, timeoutMS: Int, handle: Long): String =
        answered(params) { nativeAPIGWAuth(it, timeoutMS, handle) }

    fun apigwCarry(
        params: String,
        url: String,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): String =
        answered(params, url) {
            d, t -> nativeAPIGWCarry(d, t, wantBytes, timeoutMS, handle)
        }

    /**
     * Because this helper is inline, each probe's lambda body is compiled into that probe, so the
     * native runs between the copy and the finally. For example, params "é" becomes a 2-byte
     * array, is handed to the native, and is then filled with 0.
     */
    private inline fun answered(first: String, call: (ByteArray) -> ByteArray?): String {
        val f = first.toByteArray(Charsets.UTF_8)
        return try { text(call(f)) } finally { f.fill(0) }
    }

    private inline fun answered(
        first: String,
        second: String,
        call: (ByteArray, ByteArray) -> ByteArray?,
    ): String {
        val f = first.toByteArray(Charsets.UTF_8)
        val s = second.toByteArray(Charsets.UTF_8)
        // The finally zeroes both copies whether the native returns an answer, returns null or
        // throws.
        return try { text(call(f, s)) } finally { f.fill(0); s.fill(0) }
    }

    private inline fun answered(
        first: String,
        second: String,
        third: String,
        call: (ByteArray, ByteArray, ByteArray) -> ByteArray?,
    ): String {
        val f = first.toByteArray(Charsets.UTF_8)
        val s = second.toByteArray(Charsets.UTF_8)
        val t = third.toByteArray(Charsets.UTF_8)
        return try { text(call(f, s, t)) } finally {
            f.fill(0); s.fill(0); t.fill(0)
        }
    }

    /**
     * A null answer becomes the empty String, so a caller cannot tell a null native answer from an
     * empty one by the result alone.
     */
    private fun text(answer: ByteArray?): String {
        if (answer == null) return ""
        // The String is decoded before the finally clears the answer, so the zeroing affects only
        // the native's byte array and not the returned text.
        return try { String(answer, Charsets.UTF_8) } finally { answer.fill(0) }
    }

    @JvmStatic private external fun nativeBegin(): Long
    @JvmStatic private external fun nativeProgress(handle: Long): Long
    @JvmStatic private external fun nativeCancel(handle: Long)
    @JvmStatic private external fun nativeEnd(handle: Long)

    /**
     * Each probe native takes its strings as UTF-8 byte arrays and may return null, which text
     * turns into "".
     */
    @JvmStatic private external fun nativeRealityAuth(
        params: ByteArray, timeoutMS: Int, handle: Long,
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
        params: ByteArray, timeoutMS: Int, handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeXHTTPAuth(
        params: ByteArray, timeoutMS: Int, handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeXHTTPCarry(
        params: ByteArray,
        url: ByteArray,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeWSAuth(
        params: ByteArray, timeoutMS: Int, handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeWSCarry(
        params: ByteArray,
        url: ByteArray,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeAPIGWAuth(
        params: ByteArray, timeoutMS: Int, handle: Long,
    ): ByteArray?

    @JvmStatic private external fun nativeAPIGWCarry(
        params: ByteArray,
        url: ByteArray,
        wantBytes: Long,
        timeoutMS: Int,
        handle: Long,
    ): ByteArray?
}
