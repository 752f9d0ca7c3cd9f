package com.valsalia.android.tunnel

/**
 * The three counters of a running tunnel: bytes each way and when the handshake last
 * came back.
 */
data class AwgCounters(
    val rxBytes: Long,
    val txBytes: Long,
    val lastHandshakeSec: Long,
) {
    companion object {
        /** The keys a counters line must hold, each exactly once. */
        private val KEYS = setOf("rx_bytes", "tx_bytes", "last_handshake_time_sec")

        /** Strict: an unknown, repeated or missing key, or a value that is not plain digits, gives null. */
        fun parse(text: String?): AwgCounters? {
            // Runs of spaces count as one separator; a null line gives null.
            val parts = text?.trim()?.split(' ')?.filter(String::isNotEmpty) ?: return null
            // Together with the repeat check below, this count means each key appears exactly
            // once.
            if (parts.size != KEYS.size) return null
            val read = HashMap<String, Long>()
            for (part in parts) {
                val key = part.substringBefore('=', "")
                val raw = part.substringAfter('=', "")
                if (key !in KEYS || key in read) return null
                // Digits only, at most 19 of them: no sign, no spaces, no exponent.
                if (raw.isEmpty() || raw.length > 19 || !raw.all { it in '0'..'9' }) return null
                // Nineteen digits can still exceed Long.MAX_VALUE, so an overflowing value also
                // gives null.
                read[key] = raw.toLongOrNull() ?: return null
            }
            return AwgCounters(
                read.getValue("rx_bytes"), read.getValue("tx_bytes"), read.getValue("last_handshake_time_sec"),
            )
        }

        /** One line for the log; a line that does not parse is flagged instead of guessed at. */
        fun describe(text: String?, nowSec: Long): String {
            val counters = parse(text) ?: return "counters=unreadable"
            return counters.describe(nowSec)
        }
    }

    /** One line for the log; `nowSec` is Unix time. */
    fun describe(nowSec: Long): String {
        // Zero means no handshake yet, and a clock behind the handshake shows 0s_ago. With nowSec
        // 1000 and lastHandshakeSec 970 this reads 30s_ago.
        val handshake = if (lastHandshakeSec <= 0L) "never" else "${(nowSec - lastHandshakeSec).coerceAtLeast(0L)}s_ago"
        return "rx_bytes=$rxBytes tx_bytes=$txBytes handshake=$handshake"
    }
}
