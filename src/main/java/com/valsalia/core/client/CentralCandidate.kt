package com.valsalia.core.client

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * One road to a central. The request goes to [baseURL], while [expectedHost]
 * names the central that road is meant to reach.
 */
class CentralCandidate(
    val baseURL: HttpUrl,
    /** The central's name this road is expected to reach. */
    val expectedHost: String,
    hostHeader: String? = null,
    /** The door this road rides, or null for a direct road. */
    val via: VLESSDoor? = null,
) {
    /** The Host the request carries; falls back to [expectedHost]. */
    val hostHeader: String = hostHeader ?: expectedHost

    /** A door for a road: which node answers, its port, and its handle. */
    data class VLESSDoor(val nodeID: Long, val port: Int, val handle: Long)

    /** Identifies this road: the base URL plus the door's handle (0 when there is no door). */
    val roadKey: String get() = "${baseURL.absoluteString}#${via?.handle ?: 0L}"

    /** True when [baseURL] already carries the expected name rather than an address. */
    val isName: Boolean get() = baseURL.host == expectedHost

    /**
     * Compares the resolved hostHeader, so a null argument and an explicit copy of expectedHost
     * give equal candidates.
     */
    override fun equals(other: Any?): Boolean =
        other is CentralCandidate &&
            baseURL == other.baseURL &&
            expectedHost == other.expectedHost &&
            hostHeader == other.hostHeader &&
            via == other.via

    override fun hashCode(): Int {
        // Built from the same four fields as equals, so equal candidates always hash alike.
        val result = ((baseURL.hashCode() * 31 + expectedHost.hashCode()) * 31 + hostHeader.hashCode()) * 31
        return result + (via?.hashCode() ?: 0)
    }

    override fun toString(): String =
        "CentralCandidate(baseURL=${baseURL.absoluteString}, expectedHost=$expectedHost, " +
            "hostHeader=$hostHeader, via=$via)"

    companion object {
        /**
         * A road dialed at the address literal for [host], carrying [expectedHost] as its name.
         * Null when [host] has no usable literal or the resulting URL does not parse.
         */
        fun address(host: String, expectedHost: String, hostHeader: String? = null): CentralCandidate? {
            // No usable literal for host means no candidate rather than a road by name.
            val literal = CentralAddressBook.literal(host) ?: return null
            // IPv6 literals need brackets inside a URL.
            val bracketed = if (literal.contains(":")) "[$literal]" else literal
            // A literal that still fails to parse as an https URL also yields null.
            val url = "https://$bracketed".toHttpUrlOrNull() ?: return null
            // Built without via, so the result is always a direct road.
            return CentralCandidate(url, expectedHost, hostHeader)
        }
    }
}
