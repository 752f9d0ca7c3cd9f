package com.valsalia.core.client

/**
 * Ed25519 signature verification.
 */
fun interface Ed25519Verify {
    /** `true` when [signature] is over [message], by the holder of [publicKey]. */
    fun isValid(signature: ByteArray, message: ByteArray, publicKey: ByteArray): Boolean
}
