package com.valsalia.core.config

import com.valsalia.core.models.AWGParams
import com.valsalia.core.models.Server
import java.util.Base64

/**
 * Renders a server's AmneziaWG tunnel as the key=value **text** configuration the WireGuard kit
 * takes, rather than as typed fields.
 *
 *  - `replace_peers=true` is emitted for every config (exactly one peer per tunnel).
 *  - `replace_allowed_ips=true` + `allowed_ip=` replace the whole route set, and are emitted only
 *    when there is at least one allowed IP to set.
 *
 * The rendered text carries the private key and the obfuscation keys; [Result.Ready.toString]
 * only ever surfaces sizes and counts.
 */
object AwgConfig {
    /** Keepalive interval, in seconds, emitted for the single peer. */
    const val persistentKeepAlive = 25

    /** A WireGuard key is exactly 32 bytes. */
    private const val KEY_BYTES = 32

    /** Why [render] refused to emit a config — a typed, secret-free failure. */
    sealed interface Reason {
        data object InvalidPrivateKey : Reason
        data object InvalidTunnelIP : Reason
        data class InvalidObfuscation(val field: String) : Reason
        data class InvalidDNS(val value: String) : Reason
        data object InvalidPublicKey : Reason
        data object InvalidEndpoint : Reason
        data object NamedEndpoint : Reason
        data class InvalidAllowedIP(val value: String) : Reason
    }

    sealed interface Result {
        /**
         * A validated, rendered config. [uapi] carries the private key in hex and the obfuscation
         * keys, so [toString] redacts it together with the address.
         */
        data class Ready(
            val uapi: String,
            val address: String,
            val dns: List<String>,
            val included: List<String>,
            val excluded: List<String>,
        ) : Result {
            /**
             * Any change to this class's fields must keep uapi and address out of this string.
             */
            override fun toString(): String =
                "Ready(uapi=<redacted>, address=<redacted>, dns=${dns.size}, included=${included.size}, excluded=${excluded.size})"
        }

        data class Refused(val reason: Reason) : Result
    }

    /** One validated address: the exact form the kit parses, and which family it is. */
    private class Address(val bytes: ByteArray, val isV6: Boolean) {
        val text: String get() = PrefixComplement.ntop(bytes, if (isV6) PrefixComplement.Family.V6 else PrefixComplement.Family.V4)

        companion object {
            // IPv4 is tried first, so a string is classified as IPv6 only when it does not parse
            // as IPv4.
            fun parse(s: String): Address? =
                PrefixComplement.addressBytes(s, PrefixComplement.Family.V4)?.let { Address(it, false) }
                    ?: PrefixComplement.addressBytes(s, PrefixComplement.Family.V6)?.let { Address(it, true) }
        }
    }

    /** A CIDR prefix, normalized to the decimal the kit writes back. */
    private class AddressRange(val address: Address, val prefixLength: Int) {
        val isV6: Boolean get() = address.isV6
        val text: String get() = "${address.text}/$prefixLength"

        companion object {
            /**
             * The prefix is decimal digits with an optional leading `+`; values above 255 are
             * refused, and an address with no `/` is a host route. A prefix longer than the
             * family allows is cut down to the family's maximum.
             */
            private val UINT8 = Regex("""\+?[0-9]+""")

            fun parse(s: String): AddressRange? {
                val slash = s.lastIndexOf('/')
                val addr = if (slash < 0) s else s.substring(0, slash)
                val address = Address.parse(addr) ?: return null
                val maxLen = if (address.isV6) 128 else 32
                if (slash < 0) return AddressRange(address, maxLen)
                val prefix = s.substring(slash + 1)
                if (!UINT8.matches(prefix)) return null
                val parsed = prefix.removePrefix("+").toIntOrNull()?.takeIf { it <= 255 } ?: return null
                return AddressRange(address, minOf(parsed, maxLen))
            }
        }
    }

    /** A server endpoint: a literal `address:port`, a host name, or something unusable. */
    private sealed interface Endpoint {
        data object Invalid : Endpoint
        data object Named : Endpoint
        class Literal(val text: String) : Endpoint

        companion object {
            private const val HOST_PUNCTUATION = "!\$&'()*+,-.:;=[]_~"
            private val PORT = Regex("""\+?[0-9]+""")

            private fun isHostAllowed(ch: Char): Boolean =
                ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in HOST_PUNCTUATION

            /** Accepts `host:port` or `[v6]:port`; a literal address is re-rendered in canonical form. */
            fun parse(s: String): Endpoint {
                if (s.isEmpty()) return Invalid
                val host: String
                val port: String
                if (s[0] == '[') {
                    val close = s.indexOf(']', 1)
                    if (close < 0) return Invalid
                    // The closing bracket must be followed directly by ':'; "[::1]" with no port,
                    // or "[::1]x", is Invalid.
                    if (close + 1 >= s.length || s[close + 1] != ':') return Invalid
                    host = s.substring(1, close)
                    port = s.substring(close + 2)
                } else {
                    // Without brackets the first colon ends the host, so an unbracketed IPv6
                    // endpoint leaves a non-numeric port and is Invalid.
                    val colon = s.indexOf(':')
                    if (colon < 0) return Invalid
                    host = s.substring(0, colon)
                    port = s.substring(colon + 1)
                }
                if (!PORT.matches(port)) return Invalid
                // Port 0 and a leading '+' pass; a digit string too long for an Int is Invalid.
                val portNumber = port.removePrefix("+").toIntOrNull()?.takeIf { it <= 65535 } ?: return Invalid
                if (host.isEmpty()) return Invalid
                // '%' is not allowed, so an endpoint with an IPv6 zone suffix is Invalid rather
                // than Named.
                for (ch in host) if (!isHostAllowed(ch)) return Invalid
                // Any allowed host that does not parse as an address is treated as a host name.
                val address = Address.parse(host) ?: return Named
                return Literal(if (address.isV6) "[${address.text}]:$portNumber" else "${address.text}:$portNumber")
            }
        }
    }

    /** Resolve a whole config in one call. The private key is raw and rendered as hex the kit expects. */
    fun render(
        privateKey: ByteArray,
        server: Server,
        routing: RussianRouting,
        russian: List<String>,
        lanBypass: Boolean,
        controlPlaneExclusions: List<String>,
    ): Result {
        if (privateKey.size != KEY_BYTES) return Result.Refused(Reason.InvalidPrivateKey)

        // The tunnel address is rendered as a host route: /32 for IPv4, /128 for IPv6.
        val client = Address.parse(server.tunnelIP)?.let { AddressRange(it, if (it.isV6) 128 else 32) }
            ?: return Result.Refused(Reason.InvalidTunnelIP)

        // The return inside the lambda leaves render itself, so the first unparseable resolver
        // refuses the whole config.
        val resolvers = server.dns.orEmpty().map {
            Address.parse(it)?.text ?: return Result.Refused(Reason.InvalidDNS(it))
        }

        // A control character in a verbatim value would break the line format, so refuse to
        // render the config at all.
        server.awg?.let { awg ->
            for ((field, value) in verbatimValues(awg)) {
                // A null value is an absent optional field and is skipped rather than refused.
                if (value?.any { isControl(it) } == true) {
                    return Result.Refused(Reason.InvalidObfuscation(field))
                }
            }
        }

        val publicKey = keyFromBase64(server.pubkey) ?: return Result.Refused(Reason.InvalidPublicKey)
        val endpoint = when (val e = Endpoint.parse(server.endpoint)) {
            is Endpoint.Literal -> e.text
            Endpoint.Invalid -> return Result.Refused(Reason.InvalidEndpoint)
            // Host names are refused; only literal addresses are rendered.
            Endpoint.Named -> return Result.Refused(Reason.NamedEndpoint)
        }

        // Routing receives the raw DNS strings; only the entries that validated above are reported
        // in the result.
        val routes = TunnelRoutes.compute(
            routing, russian, server.allowedIPs, server.dns.orEmpty(), lanBypass,
            controlPlaneExclusions, client.isV6,
        )
        val included = routes.included.map {
            // An included route that does not parse refuses the config, because it would be
            // written as an allowed_ip line.
            AddressRange.parse(it)?.text ?: return Result.Refused(Reason.InvalidAllowedIP(it))
        }
        // Excluded routes are never written into the text, so ones that do not parse are dropped
        // instead of refusing.
        val excluded = routes.excluded.mapNotNull { AddressRange.parse(it)?.text }

        val uapi = buildString {
            // Private key + optional AmneziaWG obfuscation block.
            renderLine(this, "private_key", privateKey.toHex())
            server.awg?.let { writeObfuscation(it) { key, value -> renderLine(this, key, value) } }
            // The single peer: endpoint + keepalive + allowed IPs.
            renderLine(this, "replace_peers", true)
            renderLine(this, "public_key", publicKey.toHex())
            renderLine(this, "endpoint", endpoint)
            renderLine(this, "persistent_keepalive_interval", persistentKeepAlive)
            // The allowed IPs are replaced only when there is at least one to set.
            if (included.isNotEmpty()) {
                renderLine(this, "replace_allowed_ips", true)
                included.forEach { renderLine(this, "allowed_ip", it) }
            }
        }

        return Result.Ready(
            uapi = uapi,
            address = client.text,
            dns = resolvers,
            included = included,
            excluded = excluded,
        )
    }

    /**
     * The obfuscation fields the server publishes, in the kit's key vocabulary. Jc/Jmin/Jmax/S1/S2/H1..H4
     * are always written; the other fields are written only when present. Numeric sizes are clamped
     * to 0..65535; H1..H4 and the other string values are sent verbatim.
     */
    private fun writeObfuscation(awg: AWGParams, line: (String, Any) -> Unit) {
        // Out-of-range sizes are clamped, not refused; e.g. -5 becomes 0 and 70000 becomes 65535.
        fun clamp16(v: Long): Long = v.coerceIn(0, 65535)
        line("jc", clamp16(awg.jc))
        line("jmin", clamp16(awg.jmin))
        line("jmax", clamp16(awg.jmax))
        line("s1", clamp16(awg.s1))
        line("s2", clamp16(awg.s2))
        awg.s3?.let { line("s3", clamp16(it)) }
        awg.s4?.let { line("s4", clamp16(it)) }
        line("h1", awg.h1)
        line("h2", awg.h2)
        line("h3", awg.h3)
        line("h4", awg.h4)
        // Optional fields; the header protection key is converted from base64 to lowercase hex and
        // omitted when it is not a valid 32-byte key.
        awg.i1?.let { line("i1", it) }; awg.i2?.let { line("i2", it) }
        awg.i3?.let { line("i3", it) }; awg.i4?.let { line("i4", it) }
        awg.i5?.let { line("i5", it) }
        // An invalid header protection key is omitted silently, while a bad verbatim field refuses
        // the whole config.
        awg.headerProtectionKey?.let { hexFromBase64Key(it)?.let { hex -> line("header_protection_key", hex) } }
        awg.contentPaddingAddition?.let { line("content_padding_addition", it) }
        awg.rekeyAfterTime?.let { line("rekey_after_time", it) }
        awg.rekeyTimeout?.let { line("rekey_timeout", it) }
        awg.rejectAfterTime?.let { line("reject_after_time", it) }
        awg.keepaliveTimeout?.let { line("keepalive_timeout", it) }
        awg.maxHandshakeAttempts?.let { line("max_handshake_attempts", it) }
        awg.randomTrailers?.let { line("random_trailers", it) }
        awg.disableCookies?.let { line("disable_cookies", it) }
    }

    /**
     * The string obfuscation fields that must reject a control character — the verbatim subset of
     * [writeObfuscation]'s `line(key, value)` calls, in the same order. The header protection key is
     * excluded: it is rendered as hex, not verbatim.
     */
    private fun verbatimValues(awg: AWGParams): List<Pair<String, String?>> = listOf(
        "h1" to awg.h1,
        "h2" to awg.h2,
        "h3" to awg.h3,
        "h4" to awg.h4,
        "i1" to awg.i1,
        "i2" to awg.i2,
        "i3" to awg.i3,
        "i4" to awg.i4,
        "i5" to awg.i5,
        "content_padding_addition" to awg.contentPaddingAddition,
        "rekey_after_time" to awg.rekeyAfterTime,
        "rekey_timeout" to awg.rekeyTimeout,
        "reject_after_time" to awg.rejectAfterTime,
        "keepalive_timeout" to awg.keepaliveTimeout,
        "max_handshake_attempts" to awg.maxHandshakeAttempts,
    )

    private fun renderLine(out: StringBuilder, key: String, value: Any) {
        // The value's toString is written as is, so Booleans appear as "true" and numbers in
        // decimal.
        out.append(key).append('=').append(value).append('\n')
    }

    /** Control characters: below 0x20, and 0x7f. */
    private fun isControl(ch: Char): Boolean = ch.code < 0x20 || ch.code == 0x7f

    // ── hex + base64-key plumbing ────────────────────────────────────────────────────────────────

    /**
     * Decodes a 32-byte WireGuard key from standard base64. Only the canonical `=`-padded form is
     * accepted: exactly 43 alphabet characters followed by one `=`, where the last character's two
     * unused low bits are zero.
     */
    private fun keyFromBase64(base64: String): ByteArray? {
        // 32 bytes need 43 base64 characters plus a single '=' of padding, 44 in total.
        if (base64.length != 44 || base64[43] != '=') return null
        val body = base64.substring(0, 43)
        for (ch in body) if (ch !in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/") return null
        // A 43-character body carries 258 bits but a key is only 256, so the last character's low
        // two bits are unused; requiring them to be zero refuses the other encodings that would
        // decode to the same 32 bytes.
        if (base64Digit(body[42]) and 0x03 != 0) return null
        // The length, padding and alphabet checks above mean this decode cannot throw and always
        // yields exactly 32 bytes.
        return Base64.getDecoder().decode(base64)
    }

    /**
     * A base64-encoded 32-byte key as lowercase hex. Null when the input length is not a multiple
     * of four, is not valid base64, or does not decode to exactly 32 bytes.
     */
    fun hexFromBase64Key(base64Key: String): String? {
        // The JDK decoder accepts missing padding, so this check is what refuses an unpadded key.
        if (base64Key.length % 4 != 0) return null
        val key = try {
            Base64.getDecoder().decode(base64Key)
        } catch (e: IllegalArgumentException) {
            return null
        }
        return if (key.size == KEY_BYTES) key.toHex() else null
    }

    private fun ByteArray.toHex(): String =
        joinToString("") { b -> Integer.toHexString((b.toInt() shr 4) and 0xF) + Integer.toHexString(b.toInt() and 0xF) }

    /**
     * The value of a single standard-alphabet base64 character, so [keyFromBase64] can check the
     * final character's unused bits without decoding.
     */
    private fun base64Digit(c: Char): Int = when (c) {
        in 'A'..'Z' -> c - 'A'
        in 'a'..'z' -> c - 'a' + 26
        in '0'..'9' -> c - '0' + 52
        '+' -> 62
        else -> 63
    }

}
