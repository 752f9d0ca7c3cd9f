package com.valsalia.core.config

/**
 * Computes the prefix DIFFERENCE ("universe minus exclusions") as a canonical CIDR list — a pure
 * value function.
 *
 * A host route that lies inside an allowed CIDR is swallowed by it under longest-prefix-match, so
 * subtracting a host from the whole space must return real disjoint CIDRs rather than the excluded
 * prefix itself. Output blocks are masked and minimal for each disjoint subtree.
 *
 * Block-based, not trie-based: the walk recurses over the family's CIDR tree on bit boundaries,
 * pruning any subtree fully covered by an exclusion, and only passes on the exclusions that collide
 * with the current block. Depth is bounded by the family width (≤128 v6 / ≤32 v4).
 *
 * Malformed exclusions are dropped, never fed to the kernel; every entry must pass the strict
 * `address/length` check below.
 */
object PrefixComplement {
    /** Accepted prefix-length syntax: an optionally signed decimal integer. */
    private val SWIFT_INT = Regex("[+-]?[0-9]+")

    /** IP families the complement runs over; the universe is the full address space of the family. */
    enum class Family {
        V4,
        V6;

        internal val byteCount: Int get() = if (this == V4) 4 else 16
        internal val bitCount: Int get() = byteCount * 8
    }

    /** A canonical CIDR block: [bits]-long prefix over [bytes], host bits cleared. */
    internal class Block(val bytes: ByteArray, val bits: Int) {
        /** True iff this block contains [other] entirely. */
        fun covers(other: Block): Boolean {
            // A longer prefix is a smaller block and cannot contain a shorter one.
            if (bits > other.bits) return false
            return sharedPrefixBits(bytes, other.bytes) >= bits
        }

        /** True iff this block and [other] share at least one address. */
        fun intersects(other: Block): Boolean {
            val common = minOf(bits, other.bits)
            // CIDR blocks either nest or are disjoint, so they overlap exactly when they agree on
            // the shorter prefix.
            return sharedPrefixBits(bytes, other.bytes) >= common
        }

        /** The two child blocks one bit more specific (low half, high half). */
        fun halves(): Pair<Block, Block> {
            val low = bytes.copyOf().also { clearBits(it, bits) }
            val high = low.copyOf().also { setBit(it, bits) }
            return Block(low, bits + 1) to Block(high, bits + 1)
        }
    }

    /**
     * `universe(family) - excluding` rendered as canonical `addr/length` strings. An empty
     * [excluding] yields exactly one full universe block. Malformed entries are ignored.
     */
    fun complement(family: Family, excluding: List<String>): List<String> {
        // Malformed or other-family entries are dropped, so a list of only such entries yields the
        // whole universe, as an empty list does.
        val blocks = excluding.mapNotNull { parse(it, family) }
        val root = Block(ByteArray(family.byteCount), 0)
        val out = mutableListOf<String>()
        walk(root, blocks, family, out)
        return out
    }

    private fun walk(block: Block, excluded: List<Block>, family: Family, out: MutableList<String>) {
        if (excluded.any { it.covers(block) }) return // entire subtree removed, prune
        // Only colliding exclusions are passed down; the others cannot touch either half.
        val colliding = excluded.filter { block.intersects(it) }
        if (colliding.isEmpty()) {
            out += render(block, family); return // disjoint subtree: one minimal CIDR
        }
        // Halving a full-width block would set a bit past the address, so recursion stops at the
        // family width.
        if (block.bits >= family.bitCount) return // a host block cannot be split any further
        val (low, high) = block.halves()
        walk(low, colliding, family, out)
        walk(high, colliding, family, out)
    }

    // ---- parsing ---------------------------------------------------------------------------------

    internal fun parse(raw: String, family: Family): Block? {
        // Empty pieces are dropped, so a doubled or trailing slash still yields two parts.
        val parts = raw.trimmingWhitespaces().split("/").filter { it.isNotEmpty() }
        if (parts.size != 2) return null
        // The length must be a plain, optionally signed, decimal integer.
        if (!SWIFT_INT.matches(parts[1])) return null
        // Digit strings beyond Int range pass the regex but give null here.
        val length = parts[1].toIntOrNull() ?: return null
        // "-0" passes as 0; other negatives and lengths above the family width are rejected.
        if (length < 0 || length > family.bitCount) return null
        val packed = addressBytes(parts[0], family) ?: return null
        clearBits(packed, length) // canonical: host bits cleared
        return Block(packed, length)
    }

    internal fun addressBytes(string: String, family: Family): ByteArray? =
        when (family) {
            Family.V4 -> ptonV4(string)
            Family.V6 -> ptonV6(string)
        }

    // ---- rendering (inverse of the parsers) ------------------------------------------------------

    internal fun render(block: Block, family: Family): String = "${ntop(block.bytes, family)}/${block.bits}"

    internal fun ntop(bytes: ByteArray, family: Family): String =
        when (family) {
            Family.V4 -> ntopV4(bytes, 0)
            Family.V6 -> ntopV6(bytes)
        }

    // ---- bit math --------------------------------------------------------------------------------

    internal fun sharedPrefixBits(a: ByteArray, b: ByteArray): Int {
        var shared = 0
        val n = minOf(a.size, b.size)
        for (index in 0 until n) {
            if (a[index] == b[index]) {
                shared += 8
                continue
            }
            // Only the first differing byte counts. Its XOR is masked to 8 bits, but the
            // leading-zero count runs over a 32-bit Int, so 24 is subtracted. E.g. 0x80 vs 0xC0
            // gives 0x40, 25 - 24 = 1 shared bit.
            shared += (a[index].toInt() xor b[index].toInt()).and(0xFF).countLeadingZeroBits() - 24
            break
        }
        return shared
    }

    internal fun clearBits(bytes: ByteArray, from: Int) {
        for (index in bytes.indices) {
            val start = index * 8
            when {
                start >= from -> bytes[index] = 0
                // A partial byte keeps its top (from - start) bits; e.g. from = 12 at byte 1 gives
                // mask 0xF0.
                start + 8 > from -> bytes[index] = (bytes[index].toInt() and (0xFF shl (8 - (from - start)) and 0xFF)).toByte()
            }
        }
    }

    internal fun setBit(bytes: ByteArray, at: Int) {
        val index = at / 8
        if (index >= bytes.size) return
        bytes[index] = (bytes[index].toInt() or (0x80 ushr (at % 8))).toByte()
    }

    // ---- inet_pton -------------------------------------------------------------------------------

    /** Strict dotted-quad: exactly four in-range octets, no leading zeros. */
    private fun ptonV4(string: String): ByteArray? {
        val bytes = ByteArray(4)
        var octetCount = 0
        var octetValue = 0
        var octetHasDigit = false
        for (char in string) {
            if (char in '0'..'9') {
                val next = octetValue * 10 + (char - '0')
                // A second digit after a leading zero is rejected, so "01" fails while "0" passes.
                if (octetHasDigit && octetValue == 0) return null
                if (next > 255) return null
                if (!octetHasDigit) {
                    if (++octetCount > 4) return null
                    octetHasDigit = true
                }
                octetValue = next
            } else {
                if (char != '.' || !octetHasDigit) return null
                // A dot after the fourth octet is rejected.
                if (octetCount == 4) return null
                bytes[octetCount - 1] = octetValue.toByte()
                octetValue = 0
                octetHasDigit = false
            }
        }
        // The last octet has no dot after it, so it is stored here; a trailing dot leaves
        // octetHasDigit false and fails.
        return if (octetCount >= 4 && octetHasDigit) {
            bytes[3] = octetValue.toByte()
            bytes
        } else {
            null
        }
    }

    /** Hex groups of at most four digits, at most one "::", optional trailing embedded IPv4. */
    private fun ptonV6(src: String): ByteArray? {
        val bytes = ByteArray(16)
        var index = 0
        if (src.startsWith(":")) {
            if (!src.startsWith("::")) return null
            index = 1 // the second colon of the leading "::" marks the gap
        }
        var tokenStart = index
        var cursor = 0
        var gapIndex = -1
        var groupValue = 0
        var groupDigits = 0
        var groupHasDigit = false
        loop@ while (index < src.length) {
            val char = src[index]
            index += 1
            val digit = when (char) {
                in '0'..'9' -> char - '0'
                in 'a'..'f' -> char - 'a' + 10
                in 'A'..'F' -> char - 'A' + 10
                else -> -1
            }
            if (digit >= 0) {
                if (++groupDigits > 4) return null
                groupValue = (groupValue shl 4) or digit
                groupHasDigit = true
                continue
            }
            when (char) {
                ':' -> {
                    if (!groupHasDigit) {
                        if (gapIndex >= 0) return null
                        gapIndex = cursor
                    } else {
                        // A group followed by a final single colon is rejected; "1::" still parses
                        // because its second colon opens the gap.
                        if (index >= src.length) return null // trailing single colon
                        if (cursor + 2 > 16) return null
                        bytes[cursor] = (groupValue shr 8).toByte()
                        bytes[cursor + 1] = groupValue.toByte()
                        cursor += 2
                        groupValue = 0
                        groupDigits = 0
                        groupHasDigit = false
                    }
                    // Marks where the next token begins, so an embedded dotted quad is parsed from
                    // its first digit.
                    tokenStart = index
                }
                '.' -> {
                    if (cursor + 4 > 16) return null
                    // The dotted quad begins at the start of the current token.
                    val v4 = ptonV4(src.substring(tokenStart)) ?: return null
                    v4.copyInto(bytes, cursor)
                    cursor += 4
                    // Hex digits already read for this token are discarded; the dotted quad
                    // replaces them and ends the scan.
                    groupHasDigit = false
                    break@loop
                }
                else -> return null
            }
        }
        if (groupHasDigit) {
            if (cursor + 2 > 16) return null
            bytes[cursor] = (groupValue shr 8).toByte()
            bytes[cursor + 1] = groupValue.toByte()
            cursor += 2
        }
        if (gapIndex >= 0) {
            // Shift the groups written after "::" to the end, zero-filling the gap.
            val moved = cursor - gapIndex
            // A "::" must stand for at least one zero group, so a gap with all 16 bytes already
            // written is rejected.
            if (cursor == 16) return null
            // Copies from the end backwards so overlapping bytes are read before they are
            // overwritten. E.g. "1::2" moves bytes 2..3 to 14..15; a moved of 0 makes the range
            // empty.
            for (step in 1..moved) {
                bytes[16 - step] = bytes[gapIndex + moved - step]
                bytes[gapIndex + moved - step] = 0
            }
            cursor = 16
        }
        return if (cursor == 16) bytes else null
    }

    // ---- inet_ntop -------------------------------------------------------------------------------

    private fun ntopV4(bytes: ByteArray, offset: Int): String =
        (offset until offset + 4).joinToString(".") { (bytes[it].toInt() and 0xFF).toString() }

    /** Canonical lowercase (longest zero-run of length >= 2 compressed; first longest run wins). */
    private fun ntopV6(bytes: ByteArray): String {
        val groups = IntArray(8) { ((bytes[2 * it].toInt() and 0xFF) shl 8) or (bytes[2 * it + 1].toInt() and 0xFF) }
        var bestStart = -1
        var bestLen = 0
        var runStart = -1
        var runLen = 0
        // Index 8 is a sentinel that closes a zero run ending at the last group.
        for (index in 0..8) {
            if (index < 8 && groups[index] == 0) {
                if (runStart == -1) {
                    runStart = index
                    runLen = 1
                } else {
                    runLen += 1
                }
            } else {
                // Strict greater-than keeps the first of equally long runs.
                if (runStart != -1 && runLen > bestLen) {
                    bestLen = runLen
                    bestStart = runStart
                }
                runStart = -1
            }
        }
        if (bestLen < 2) bestStart = -1 // never compress a single group
        val out = StringBuilder()
        var index = 0
        while (index < 8) {
            if (bestStart != -1 && index >= bestStart && index < bestStart + bestLen) {
                // One colon stands for the whole run; with the next group's separator, or the
                // closing colon at the end, it forms "::".
                if (index == bestStart) out.append(':')
                index += 1
                continue
            }
            if (index != 0) out.append(':')
            // IPv4-mapped / -compatible tail prints as dotted quad.
            if (index == 6 && bestStart == 0 &&
                (bestLen == 6 || (bestLen == 7 && groups[7] != 1) || (bestLen == 5 && groups[5] == 0xFFFF))
            ) {
                out.append(ntopV4(bytes, 12))
                return out.toString()
            }
            // Lowercase hex with no leading zeros, e.g. 0x00ab prints as "ab".
            out.append(java.lang.Integer.toHexString(groups[index]))
            index += 1
        }
        if (bestStart != -1 && bestStart + bestLen == 8) out.append(':')
        return out.toString()
    }
}

/** Trims leading and trailing tabs and space separators. */
fun String.trimmingWhitespaces(): String =
    trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
