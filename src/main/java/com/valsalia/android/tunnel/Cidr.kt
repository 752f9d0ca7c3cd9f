package com.valsalia.android.tunnel

/** A v4 prefix, `a.b.c.d/len`. */
data class Cidr(val address: String, val prefixLength: Int) {

    override fun toString(): String = "$address/$prefixLength"

    /** Whether Android would refuse this prefix as a route: any loopback prefix
     *  (first octet `127`), which `VpnService.Builder.addRoute` throws on. */
    val refusedByTheSystem: Boolean
        get() = address.substringBefore('.') == "127"

    /** The same prefix with its host bits cleared; this instance itself when it already is. */
    fun canonical(): Cidr {
        val octets = address.split('.').map { it.toLong() }
        var packed = 0L
        for (octet in octets) {
            packed = (packed shl 8) or octet
        }
        val mask = if (prefixLength == 0) 0L
                   else (0xFFFFFFFFL shl (32 - prefixLength)) and 0xFFFFFFFFL
        val network = packed and mask
        val text = (3 downTo 0).joinToString(".") { ((network shr (it * 8)) and 0xFF).toString() }
        return if (text == address) this else Cidr(text, prefixLength)
    }

    companion object {
        /** An optionally signed run of ASCII digits. */
        private val SIGNED_INT = Regex("[+-]?[0-9]+")

        /** Parses `a.b.c.d/len`: the address before the first '/' must be an IPv4 literal, and
         *  the length after it a nonempty digit string of at most two characters, at most 32.
         *  Anything else gives null. */
        fun parseV4(raw: String): Cidr? {
            val trimmed = raw.trim()
            val slash = trimmed.indexOf('/')
            if (slash <= 0) return null
            val address = trimmed.substring(0, slash)
            val length = trimmed.substring(slash + 1)
            if (length.isEmpty() || length.length > 2 || !length.all { it.isDigit() }) return null
            val prefix = length.toInt()
            if (prefix > 32) return null
            return if (isIPv4Literal(address)) Cidr(address, prefix) else null
        }

        /** Parses an IPv4 literal and a prefix length written as `a.b.c.d/len`, as the fence's
         *  sanitized list gives them; the length must be an integer from 0 to 32. Anything else gives null. */
        fun parseAsTheFence(raw: String): Cidr? {
            val parts = raw.trim().split('/').filter { it.isNotEmpty() }
            if (parts.size != 2 || !SIGNED_INT.matches(parts[1])) return null
            val prefix = parts[1].toIntOrNull() ?: return null
            if (prefix !in 0..32 || !isIPv4Literal(parts[0])) return null
            return Cidr(parts[0], prefix)
        }
    }
}
