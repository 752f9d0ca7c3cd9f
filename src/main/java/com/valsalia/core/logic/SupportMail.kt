package com.valsalia.core.logic

import java.net.URI
import java.net.URISyntaxException

/**
 * Builds the `mailto:` URI for contacting support, with the app version in the body.
 * Subject and body are percent-encoded; if the result is not a valid URI, the bare address is used.
 */
object SupportMail {
    const val address = "support@vpnapp.example"
    const val subject = "VpnApp support"

    /** RFC 3986 unreserved characters — everything else is percent-escaped, UTF-8 at a time. */
    private val unreserved = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

    fun url(version: String): URI {
        val body = "\n\n—\nApp version: $version\n"

        // RFC 3986 percent-encoding
        val encodedQuery = buildString {
            append("subject=").append(encode(subject))
            append("&body=").append(encode(body))
        }

        return try {
            // Pass the mailto contents as a single pre-encoded string to avoid double-escaping.
            URI("mailto:$address?$encodedQuery")
        } catch (e: URISyntaxException) {
            // This fallback drops both the subject and the body.
            URI("mailto:$address")
        }
    }

    /** RFC 3986 percent-encodes a string using unreserved characters as the safe set. */
    private fun encode(s: String): String = buildString {
        for (byte in s.encodeToByteArray()) {
            // Masking with 0xFF maps the signed byte to 0..255. Without it, bytes of multi-byte
            // UTF-8 characters are negative and would index HEX out of range.
            val value = byte.toInt() and 0xFF
            val c = value.toChar()
            if (value < 128 && c in unreserved) {
                append(c)
            } else {
                // Example: the em dash in the body is the three UTF-8 bytes E2 80 94, so it
                // becomes %E2%80%94, and a newline becomes %0A.
                append('%').append(HEX[value shr 4]).append(HEX[value and 0xF])
            }
        }
    }

    private const val HEX = "0123456789ABCDEF"
}
