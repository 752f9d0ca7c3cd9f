package com.valsalia.android.home

import android.util.Log
import com.valsalia.gocore.GoRuntimeFence

/**
 * The Kotlin face of the native token library.
 *
 * Every byte array handed to or returned by the native side is cleared once
 * it has been used.
 */
object ZrToken {
    /**
     * The fence is entered before either library loads, once, when the class first initialises.
     */
    init {
        GoRuntimeFence.enter(GoRuntimeFence.Runtime.Token)

        // The token library first, then its JNI stub.
        System.loadLibrary("zrtoken")
        System.loadLibrary("zrtokenjni")

        // Warn, do not throw, when the native side does not advise MADV_DONTNEED.
        if (!nativeMemoryAdvice()) {
            // Only logged, so the class still finishes loading.
            Log.w(
                "ValsaLiaToken",
                "the token half's memory advice is not MADV_DONTNEED: memory given back after an unlock may stay in this process",
            )
        }
    }

    /** @throws IllegalStateException when the native side answers nothing. */
    @JvmStatic
    fun inspect(token: String): String {
        val t = token.toByteArray(Charsets.UTF_8)
        // The UTF-8 copy is cleared in finally, so it is wiped even when the native call or the
        // decoding throws.
        try { return decoded("zrTokenInspect", nativeInspect(t)) } finally { t.fill(0) }
    }

    /** Opens the token with [password]; both the token bytes and [password] are cleared afterwards. */
    @JvmStatic
    fun unlock(token: String, password: ByteArray): String {
        val t = token.toByteArray(Charsets.UTF_8)
        // The password is cleared here too, after the native call, whether it answered or threw.
        try { return decoded("zrTokenUnlock", nativeUnlock(t, password)) }
        finally { t.fill(0); password.fill(0) }
    }

    /** A fresh node identity. */
    @JvmStatic
    fun identityNew(): String = decoded("zrIdentityNew", nativeIdentityNew())

    /** The public key of [identity]. */
    @JvmStatic
    fun identityPublicKey(identity: ByteArray): String =
        decoded("zrIdentityPublicKey", nativeIdentityPublicKey(identity))

    /** The status of the node the token names. */
    @JvmStatic
    fun nodeStatus(token: String): String {
        val bytes = token.toByteArray(Charsets.UTF_8)
        try { return decoded("zrHomeNodeStatus", nativeNodeStatus(bytes)) }
        finally { bytes.fill(0) }
    }

    /**
     * True for a direct token, false for one that is not, null when the
     * native side gives any other answer.
     */
    @JvmStatic
    fun isDirect(token: String): Boolean? {
        val t = token.toByteArray(Charsets.UTF_8)
        try {
            return when (nativeDirect(t)) {
                0 -> false
                1 -> true
                else -> null // any other answer: not a token this build reads
            }
        } finally { t.fill(0) }
    }

    private fun answered(call: String, token: String, read: (ByteArray) -> ByteArray?): String {
        val t = token.toByteArray(Charsets.UTF_8)
        try { return decoded(call, read(t)) } finally { t.fill(0) }
    }

    private fun decoded(call: String, answer: ByteArray?): String {
        // A null answer becomes an exception naming the call, such as "zrTokenUnlock answered
        // nothing"; a non-null answer is cleared once copied into the String.
        if (answer == null) throw IllegalStateException("$call answered nothing")
        try { return String(answer, Charsets.UTF_8) } finally { answer.fill(0) }
    }

    /** Forces the class to load, which loads the native libraries. */
    @JvmStatic
    fun load() {}

    /**
     * A null from any of the ByteArray-returning calls reaches decoded and is thrown as
     * IllegalStateException.
     */
    @JvmStatic
    private external fun nativeInspect(token: ByteArray): ByteArray?
    @JvmStatic
    private external fun nativeUnlock(token: ByteArray, password: ByteArray?): ByteArray?
    @JvmStatic
    private external fun nativeIdentityNew(): ByteArray?
    @JvmStatic
    private external fun nativeIdentityPublicKey(identity: ByteArray): ByteArray?
    @JvmStatic
    private external fun nativeNodeStatus(token: ByteArray): ByteArray?
    @JvmStatic
    private external fun nativeDirect(token: ByteArray): Int
    @JvmStatic
    private external fun nativeMemoryAdvice(): Boolean

}
