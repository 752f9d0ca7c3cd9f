package com.valsalia.core.client

import com.valsalia.core.coreJson
import java.util.Base64
import kotlinx.serialization.Serializable

/**
 * Verifies a signed roster JSON seed against a pinned Ed25519 key.
 *
 * Strictly fail-closed: ANY malformation — bad structure, invalid
 * signature, a wrong-size key, a decode throw — returns null. The
 * signature check gates the payload decode, so the decoder is only ever
 * fed payload bytes the pinned key has already endorsed.
 *
 * The provisioning JSON is `{ "payload": <b64>, "signature": <b64> }`
 * where `payload` decodes to `{ "fronts": [ {host,port}, … ] }`.
 */
object FrontSeed {
    fun verified(json: ByteArray, publicKey: ByteArray, verify: Ed25519Verify): List<ControlFront>? {
        // Ed25519 public keys are 32 bytes.
        if (publicKey.size != 32) return null
        val envelope = decode<Envelope>(json) ?: return null
        val payload = decodeBase64(envelope.payload) ?: return null
        val signature = decodeBase64(envelope.signature) ?: return null
        // A verifier that throws counts as an invalid signature.
        if (!runCatching { verify.isValid(signature, payload, publicKey) }.getOrDefault(false)) return null
        val roster = decode<Payload>(payload) ?: return null
        // Bad entries are dropped rather than failing the whole seed, so a signed roster with none
        // left returns an empty list, not null.
        return roster.fronts.filter { it.host.isNotEmpty() && it.port in 1..65535 }
    }

    private inline fun <reified T> decode(bytes: ByteArray): T? =
        runCatching { coreJson.decodeFromString<T>(bytes.decodeToString()) }.getOrNull()

    /** Strict standard Base64 with `=` padding; null on any malformation. */
    private fun decodeBase64(value: String): ByteArray? {
        val decoded = runCatching { Base64.getDecoder().decode(value) }.getOrNull() ?: return null
        // Re-encoding must reproduce the input exactly, so non-canonical input, such as nonzero
        // trailing bits, is rejected.
        return if (Base64.getEncoder().encodeToString(decoded) == value) decoded else null
    }

    @Serializable
    private data class Envelope(val payload: String, val signature: String)

    @Serializable
    private data class Payload(val fronts: List<ControlFront>)
}
