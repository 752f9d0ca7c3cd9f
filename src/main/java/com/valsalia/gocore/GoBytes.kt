/*
 * Carries text to and from native code as UTF-8 byte arrays. Each array is zeroed in a finally
 * block, so the wipe runs even when the native call or the decoding throws.
 */
package com.valsalia.gocore

/** Byte arrays handed to or returned from native code are zeroed once used. */
object GoBytes {
    /**
     * A null native reply becomes an IllegalStateException that names the call.
     */
    fun answered(call: String, json: String, native: (ByteArray) -> ByteArray?): String {
        val wire = json.toByteArray(Charsets.UTF_8)
        return try {
            decoded(native(wire) ?: throw IllegalStateException("$call answered nothing"))
                ?: throw IllegalStateException("$call answered nothing")
        } finally {
            java.util.Arrays.fill(wire, 0)
        }
    }

    fun decoded(bytes: ByteArray): String = try {
        String(bytes, Charsets.UTF_8)
    } finally {
        bytes.fill(0)
    }

    fun <T> wiped(text: String, native: (ByteArray) -> T): T {
        val wire = text.toByteArray(Charsets.UTF_8)
        return try {
            native(wire)
        } finally {
            wire.fill(0)
        }
    }
}
