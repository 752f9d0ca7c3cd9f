package com.valsalia.core.logic

import com.valsalia.core.models.redacted

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Parses a redemption link carrying a `code` query parameter into the server's base URL and the upper-cased code. */
object RedeemURL {
    data class Parsed(val centralURL: HttpUrl, val code: String) {
        /**
         * Redacted so logging a Parsed never prints the code in full.
         */
        override fun toString(): String = "Parsed(centralURL=$centralURL, code=${code.redacted()})"
    }

    fun parse(raw: String): Parsed? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val url = text.toHttpUrlOrNull() ?: return null
        val rawCode = url.queryParameter("code") ?: return null
        val code = rawCode.trim().uppercase()
        if (code.isEmpty()) return null
        // Only scheme, host and port are kept, so the link's path, query and the code itself never
        // reach the base URL.
        val host =
            HttpUrl.Builder()
                .scheme(url.scheme)
                .host(url.host)
                .port(url.port)
                .build()
        return Parsed(host, code)
    }
}
