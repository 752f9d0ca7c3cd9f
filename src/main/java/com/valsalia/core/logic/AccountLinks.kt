package com.valsalia.core.logic

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Where the sign-in / join screens send a member who cannot get in.
 *
 * The address is derived from the central URL set for this app, never from a fixed string.
 */
internal object AccountLinks {
    /**
     * The address a member is sent to when they have forgotten their password, or null when no central URL is set or the one we have does not
     * parse to a real host.
     */
    fun forgotPassword(centralURLString: String): HttpUrl? {
        return link(centralURLString, "/forgot")
    }

    /** Keeps only scheme, host and port of the central URL and puts [path] on them; the original path and query are discarded. */
    private fun link(centralURLString: String, path: String): HttpUrl? {
        val trimmed = centralURLString.trim()
        if (trimmed.isEmpty()) return null
        // Text that does not parse as an http or https URL gives null.
        val parsed = trimmed.toHttpUrlOrNull() ?: return null
        // A URL that parses but has no host also yields no link.
        if (parsed.host.isEmpty()) return null

        return HttpUrl.Builder()
            .scheme(parsed.scheme)
            .host(parsed.host)
            .port(parsed.port)
            .encodedPath(path)
            .build()
    }
}
