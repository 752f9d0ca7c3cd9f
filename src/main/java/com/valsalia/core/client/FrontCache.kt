package com.valsalia.core.client

import com.valsalia.core.coreJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Bytes kept by key; a null value removes the key. */
interface FrontCacheStore {
    fun read(key: String): ByteArray?

    fun write(key: String, value: ByteArray?)
}

/**
 * The last direct road to Central that worked on each network, keyed by the network's
 * fingerprint. An unreadable entry reads as none.
 */
class FrontCache(private val store: FrontCacheStore) {
    @Serializable
    private data class Entry(
        @SerialName("base_url") val baseURL: String,
        @SerialName("expected_host") val expectedHost: String,
        @SerialName("host_header") val hostHeader: String,
    )

    fun lastGood(fingerprint: String): CentralCandidate? {
        val bytes = store.read(fingerprint) ?: return null
        val entry = try {
            coreJson.decodeFromString(Entry.serializer(), bytes.decodeToString())
        } catch (_: IllegalArgumentException) {
            return null
        }
        val url = entry.baseURL.toHttpUrlOrNull() ?: return null
        return CentralCandidate(url, entry.expectedHost, entry.hostHeader)
    }

    fun remember(candidate: CentralCandidate, fingerprint: String) {
        val entry = Entry(candidate.baseURL.toString(), candidate.expectedHost, candidate.hostHeader)
        store.write(fingerprint, coreJson.encodeToString(Entry.serializer(), entry).encodeToByteArray())
    }

    fun forget(fingerprint: String) = store.write(fingerprint, null)
}
