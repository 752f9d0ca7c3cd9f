package com.valsalia.core.logic

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.io.CharConversionException
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// Ping challenge/response crypto: an HMAC-tagged knock and the proof expected
// in the pong reply.
object PingKnock {

    private const val nonceBytes = 16
    private const val macBytes = 16

    // Domain strings folded into the tag so a knock tag can never be replayed as a
    // pong.
    const val knockDomain = "knock"
    const val pongDomain = "pong"

    // The phone's knock: the URL to open plus the nonce needed to verify the reply.
    //
    // The fixed port (80), `/ping` path, and the query carrying the nonce and the
    // tag are minted here.
    data class Challenge(val url: String, val nonce: String) {
        // The path-and-query the phone must fetch, starting at "/ping?".
        val pathAndQuery: String
            get() {
                val i = url.indexOf("/ping?")
                return if (i >= 0) url.substring(i) else "/ping"
            }
    }

    // Mint a fresh challenge for `host`: the phone's random nonce plus the tag
    // proving it knows the pairing key. Returns null with no usable key.
    // `nonce` is injectable; a random one is drawn otherwise.
    fun challenge(host: String, key: String?, nonce: ByteArray? = null): Challenge? {
        if (key.isNullOrEmpty()) return null
        val n = nonce ?: ByteArray(nonceBytes).also { secureRandom.nextBytes(it) }
        val nHex = toHex(n)
        val tag = tag(key, knockDomain, n)
        return Challenge("http://$host:80/ping?n=$nHex$tag", nHex)
    }

    // Is this pong body the key holder's proof of the nonce the phone sent?
    // `nonce` is the hex string from the query; we re-derive over its decoded
    // bytes. A null key or a malformed nonce both fail closed (false). The
    // expected proof is compared to `body` with a constant-time equality.
    fun isProof(body: String, key: String?, nonce: String): Boolean {
        if (key.isNullOrEmpty()) return false
        val n = bytesFromHex(nonce) ?: return false
        val expected = tag(key, pongDomain, n)
        val a = body.toByteArray(Charsets.UTF_8)
        val b = expected.toByteArray(Charsets.UTF_8)
        return MessageDigest.isEqual(a, b) // constant-time over equal-length inputs
    }

    // HMAC-SHA256(key, domain ‖ nonce), truncated to the first 16 bytes, as 32
    // lowercase hex chars.
    internal fun tag(key: String, domain: String, nonce: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        mac.update(domain.toByteArray(Charsets.UTF_8))
        mac.update(nonce)
        val full = mac.doFinal()
        return toHex(full.copyOf(macBytes))
    }

    // Decode lowercase-or-uppercase (or mixed) hex to bytes. Returns null on odd
    // length or any non-hex pair.
    internal fun bytesFromHex(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        val out = ByteArray(s.length / 2)
        var i = 0
        while (i < s.length) {
            val b = hexByte(s, i, i + 2) ?: return null
            out[i / 2] = b
            i += 2
        }
        return out
    }

    // Hex byte at [start, end): an optional leading '+' followed by at least one
    // ASCII hex digit. Non-ASCII digit scripts are rejected.
    private fun hexByte(s: String, start: Int, end: Int): Byte? {
        var i = start
        if (s[i] == '+') i++
        if (i >= end) return null
        var value = 0
        while (i < end) {
            val d = asciiHexDigit(s[i]) ?: return null
            value = (value shl 4) or d
            i++
        }
        return value.toByte()
    }

    // Client side: open the knock, read the pong.

    // The exact bytes the phone writes. Connection: close so the witness shuts
    // down after one reply and the client can read to EOF.
    fun httpRequest(challenge: Challenge, host: String): ByteArray {
        val request = "GET ${challenge.pathAndQuery} HTTP/1.1\r\n" +
            "Host: $host\r\n" +
            "Connection: close\r\n" +
            "\r\n"
        return request.toByteArray(Charsets.UTF_8)
    }

    // The trimmed body of a 2xx response, or null for anything else (malformed
    // framing, missing head, fewer than two status-line tokens, a non-decimal or
    // non-2xx status, an empty body, non-UTF-8 bytes). A parseable Content-Length
    // rejects a body shorter than it; a missing or non-numeric one is not checked.
    fun body(ofHTTPResponse: ByteArray): String? {
        val text = decodeStrictUtf8(ofHTTPResponse) ?: return null
        val delim = text.indexOf("\r\n\r\n")
        if (delim < 0) return null
        val head = text.substring(0, delim)
        val tokens = head.split(' ', '\t', '\r', '\n').filter { it.isNotEmpty() }
        if (tokens.size < 2) return null
        val status = asciiDecimalOrNull(tokens[1])
        if (status == null || status < 200 || status >= 300) return null
        // The body is everything after the head, measured in bytes against the
        // declared Content-Length.
        val remainder = text.substring(delim + "\r\n\r\n".length)
        val declared = contentLength(head)
        if (declared != null && remainder.toByteArray(Charsets.UTF_8).size < declared) return null
        val bodyText = remainder.trim()
        return bodyText.ifEmpty { null }
    }

    // The first Content-Length header's value when it is a valid decimal; null
    // for a missing or non-numeric one. Header names are lowercased before
    // matching.
    internal fun contentLength(inHead: String): Long? {
        for (line in inHead.split("\r\n")) {
            val colon = line.indexOf(':')
            if (colon < 0) continue
            val name = line.substring(0, colon).trim()
                .lowercase(Locale.ROOT)
            if (name == "content-length") {
                return asciiDecimalOrNull(line.substring(colon + 1).trim())
            }
        }
        return null
    }

    // Malformed UTF-8 → null. Deliberately NOT `String(bytes, UTF_8)`: that API
    // replaces malformed sequences with U+FFFD instead of failing.
    private fun decodeStrictUtf8(bytes: ByteArray): String? {
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            null
        } catch (e: CharConversionException) {
            null
        }
    }
}
