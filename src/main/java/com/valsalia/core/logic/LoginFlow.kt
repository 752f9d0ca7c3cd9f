package com.valsalia.core.logic

import com.valsalia.core.models.LoginResponse
import com.valsalia.core.models.redacted

/**
 * The login handshake, decoupled from the UI and the networking framework.
 *
 * A new device generates its own keypair and sends only the public half to
 * the server.
 */
object LoginFlow {

    /** Result of a completed login: the server's reply plus the new private key. */
    data class Enrollment(
        val response: LoginResponse,
        /** The raw private-key bytes. Never sent to the server. */
        val privateKeyRaw: ByteArray,
        /** base64 of the public key, as sent to the server. */
        val publicKeyB64: String,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Enrollment) return false
            if (response != other.response) return false
            if (!privateKeyRaw.contentEquals(other.privateKeyRaw)) return false
            if (publicKeyB64 != other.publicKeyB64) return false
            return true
        }
        override fun hashCode(): Int {
            var result = response.hashCode()
            // Hashed by content, because an array's own hashCode differs for each instance.
            result = 31 * result + privateKeyRaw.contentHashCode()
            result = 31 * result + publicKeyB64.hashCode()
            return result
        }
        /**
         * The private bytes go through redacted() so logging an Enrollment never prints the key.
         * The public half is printed as is.
         */
        override fun toString(): String =
            "Enrollment(response=$response, privateKeyRaw=${privateKeyRaw.redacted()}, publicKeyB64=$publicKeyB64)"
    }

    /** Generates a fresh keypair and performs the server handshake. */
    suspend fun enroll(
        generateKey: () -> GeneratedKey,
        login: suspend (publicKeyB64: String) -> LoginResponse,
    ): Enrollment {
        // The key is made before the call because login needs its public half. Only publicKeyB64
        // is passed on, and raw stays local.
        val key = generateKey()
        val response = login(key.publicKeyB64)
        // If login throws, the exception propagates and no Enrollment is built, so the new key is
        // dropped.
        return Enrollment(response, key.raw, key.publicKeyB64)
    }

    /** A freshly generated keypair: the raw private half and the base64 public half. */
    data class GeneratedKey(val raw: ByteArray, val publicKeyB64: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is GeneratedKey) return false
            if (!raw.contentEquals(other.raw)) return false
            if (publicKeyB64 != other.publicKeyB64) return false
            return true
        }
        override fun hashCode(): Int {
            // Content hash, for the same reason as in Enrollment.
            var result = raw.contentHashCode()
            result = 31 * result + publicKeyB64.hashCode()
            return result
        }
        /**
         * Same redaction as Enrollment.toString.
         */
        override fun toString(): String =
            "GeneratedKey(raw=${raw.redacted()}, publicKeyB64=$publicKeyB64)"
    }
}
