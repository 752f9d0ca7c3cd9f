package com.valsalia.core.logic

/**
 * A tiny RFC 1035 DNS codec: build a one-question query, parse an A/AAAA answer,
 * and surface the response flags (ID, RCODE, TC/truncation).
 */
object DNSMessage {

    /** Upper bound on compression pointers followed while reading one name. */
    private const val maxHops = 16

    data class Answer(
        val id: Int,
        val rcode: Int,
        val truncated: Boolean,
        val name: String,
        /** Numeric IPv4/IPv6 strings from A/AAAA records (other records skipped). */
        val addresses: List<String>,
    )

    /** Build a recursive one-question query, or null if [name] can't be encoded (bad label). */
    fun query(id: Int, name: String): ByteArray? {
        if (name.isEmpty()) return null
        val m = mutableListOf<Int>()
        /**
         * Only the low 16 bits of id are sent. For example, 0x1234 gives the bytes 0x12, 0x34.
         */
        m.addAll(listOf((id shr 8) and 0xFF, id and 0xFF))
        m.addAll(listOf(0x01, 0x00)) // RD
        /**
         * QDCOUNT is 1, and the answer, authority and additional counts are zero.
         */
        m.addAll(listOf(0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)) // QD=1
        /**
         * Empty labels are dropped, so "example.com." and "a..b" still encode, and "." encodes as
         * the root alone.
         */
        for (label in name.split(".").filter { it.isNotEmpty() }) {
            val bytes = label.toByteArray(Charsets.UTF_8)
            // The 63 limit counts UTF-8 bytes, not characters.
            if (bytes.isEmpty() || bytes.size > 63) return null
            m.add(bytes.size)
            bytes.forEach { m.add(it.toInt() and 0xFF) }
        }
        /**
         * Only A records are requested, so AAAA parsing applies only when the server adds them.
         */
        m.addAll(listOf(0x00, 0x00, 0x01, 0x00, 0x01)) // root + QTYPE=A + QCLASS=IN
        return ByteArray(m.size) { m[it].toByte() }
    }

    /** Parse a response into an [Answer], or null on malformed/unsupported data. */
    fun parseAnswer(data: ByteArray): Answer? {
        // Masking to 0..255 keeps label lengths and pointer offsets non-negative.
        val m = IntArray(data.size) { data[it].toInt() and 0xFF }
        if (m.size < 12) return null
        if (m[2] and 0x80 == 0) return null // not a response
        if (u16(m, 4) != 1) return null // QDCOUNT != 1 → unsupported
        val id = u16(m, 0)
        val truncated = m[2] and 0x02 != 0
        val rcode = m[3] and 0x0F
        val ancount = u16(m, 6)

        val qn = readName(m, 12, 0) ?: return null
        val qname = qn.first
        // idx may equal m.size when nothing follows the question, so only running past the end is
        // rejected.
        var idx = qn.second + 4 // skip QTYPE + QCLASS
        if (qname.isEmpty() || idx > m.size) return null

        val addresses = mutableListOf<String>()
        // A cut-off record ends the loop but keeps the addresses already read.
        for (n in 0 until ancount) {
            val rn = readName(m, idx, 0) ?: break
            idx = rn.second
            // The fixed part is TYPE, CLASS, TTL (4 bytes) and then RDLENGTH at idx+8. CLASS is
            // never checked.
            if (idx + 10 > m.size) break
            val rtype = u16(m, idx)
            val rdlen = u16(m, idx + 8)
            val rdstart = idx + 10
            // idx advances before the type check, so records of other types are skipped.
            idx = rdstart + rdlen
            if (idx > m.size) break
            when {
                rtype == 1 && rdlen == 4 ->
                    addresses.add((rdstart until rdstart + 4).joinToString(".") { m[it].toString() })
                rtype == 28 && rdlen == 16 ->
                    addresses.add(ipv6String(IntArray(16) { m[rdstart + it] }))
            }
        }
        return Answer(id, rcode, truncated, qname, addresses)
    }

    private fun u16(m: IntArray, i: Int): Int = (m[i] shl 8) or m[i + 1]

    /**
     * Read a (possibly compressed) domain name starting at [start]. Returns the
     * lowercase dotted name and the offset just past it in the ORIGINAL stream
     * (a compression pointer ends the in-place read). Null on truncation, a
     * forward/loop pointer, too many pointer hops, or an over-long label.
     */
    private fun readName(m: IntArray, start: Int, hops: Int): Pair<String, Int>? {
        val labels = mutableListOf<String>()
        var i = start
        var jumps = hops
        // This stays -1 until the first pointer, then holds the offset just after that pointer,
        // where the caller resumes.
        var consumed = -1
        // Hops count on from the caller's value, and going past maxHops exits the loop and returns
        // null.
        while (i < m.size && jumps <= maxHops) {
            val len = m[i]
            when {
                len == 0 ->
                    return labels.joinToString(".") to (if (consumed >= 0) consumed else i + 1)
                len and 0xC0 == 0xC0 -> {
                    if (i + 1 >= m.size) return null
                    // This is a 14-bit offset from the start of the message.
                    val ptr = ((len and 0x3F) shl 8) or m[i + 1]
                    if (consumed < 0) consumed = i + 2
                    // Pointer must point strictly backwards (loop guard on top of hops).
                    if (ptr >= i) return null
                    jumps++
                    i = ptr
                }
                // Lengths with the 01 and 10 prefixes land here.
                len > 63 -> return null // reserved 01/10 label types
                else -> {
                    if (i + 1 + len > m.size) return null
                    // Labels are lowercased so names compare case-insensitively.
                    labels.add(String(ByteArray(len) { m[i + 1 + it].toByte() }, Charsets.UTF_8).lowercase())
                    i += 1 + len
                }
            }
        }
        return null
    }

    /** RFC 5952-ish IPv6 text: collapse the longest zero run (≥2) with `::`. */
    internal fun ipv6String(b: IntArray): String {
        val g = IntArray(8) { (b[it * 2] shl 8) or b[it * 2 + 1] }
        var bestStart = -1
        var bestLen = 0
        var i = 0
        while (i < 8) {
            if (g[i] == 0) {
                var j = i
                while (j < 8 && g[j] == 0) j++
                if (j - i > bestLen) { bestStart = i; bestLen = j - i }
                i = j
            } else i++
        }
        // A lone zero group prints as "0", not "::".
        if (bestLen < 2) return g.joinToString(":") { it.toString(16) }
        val head = g.take(bestStart).joinToString(":") { it.toString(16) }
        val tail = g.drop(bestStart + bestLen).joinToString(":") { it.toString(16) }
        // Groups 2001, db8, 0, 0, 0, 0, 0, 1 give "2001:db8::1", and all zeros give "::".
        return "$head::$tail"
    }
}
