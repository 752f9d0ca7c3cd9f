package com.valsalia.android.tunnel

import com.valsalia.core.logic.SessionVolume
import java.time.Instant

/**
 * The live byte counts of one engine, as one record.
 *
 * [engine] names the engine the counts were read from, so a record is only
 * shown against a session of that engine.
 */
data class SessionCounters(
    val engine: String,
    val rxBytes: Long,
    val txBytes: Long,
    /**
     * Seconds of the last handshake; `null` when none is known (xray never
     * reports one).
     */
    val lastHandshakeSec: Long?,
    /** When the counts were read, in epoch milliseconds. */
    val sampledAt: Long,
) {
    /**
     * The session's totals, counting from the connected state's start when
     * it has one.
     */
    fun totals(state: TunnelState, now: Instant = Instant.now()): SessionVolume.Totals? {
        // Only a Connected state is counted. For any other state the totals get false and no
        // start.
        val counted = state as? TunnelState.Connected
        return SessionVolume.totals(
            rxBytes, txBytes,
            counted != null,
            Instant.ofEpochMilli(sampledAt),
            counted?.since?.takeIf { it > 0L }?.let(Instant::ofEpochMilli),
            now,
        )
    }

    companion object {
        private const val ENGINE_XRAY = "xray"

        /** The keys an xray stats text may carry; any other key, or a repeat,
         *  rejects the read. */
        private val XRAY_KEYS = setOf("public_key", "rx_bytes", "tx_bytes")

        /**
         * Reads an engine's stats text. Null for empty text, an unknown engine,
         * or a text that breaks the engine's format.
         */
        fun read(engine: String, text: String?, sampledAt: Long): SessionCounters? {
            // Null or empty text gives null before the engine is looked at.
            if (text.isNullOrEmpty()) return null
            return when (engine) {
                ENGINE_XRAY -> {
                    val byKey = HashMap<String, String>()
                    for (line in text.split('\n')) {
                        if (line.isEmpty()) continue
                        // A line without '=' gives the key "", which isn't in XRAY_KEYS, so the
                        // whole read is rejected.
                        val key = line.substringBefore('=', "")
                        // A repeated key rejects the read rather than letting the later value win.
                        if (key !in XRAY_KEYS || key in byKey) return null
                        byKey[key] = line.substringAfter('=')
                    }
                    // rx_bytes and tx_bytes must both be present and valid. public_key is allowed
                    // but never used.
                    SessionCounters(
                        engine = engine,
                        rxBytes = count(byKey["rx_bytes"]) ?: return null,
                        txBytes = count(byKey["tx_bytes"]) ?: return null,
                        lastHandshakeSec = null,
                        sampledAt = sampledAt,
                    )
                }
                "awg", "home" -> AwgCounters.parse(text)?.let { c ->
                    SessionCounters(
                        engine = engine,
                        rxBytes = c.rxBytes,
                        txBytes = c.txBytes,
                        lastHandshakeSec = c.lastHandshakeSec.takeIf { it > 0L },
                        sampledAt = sampledAt,
                    )
                }
                else -> null
            }
        }

        /** A count of plain decimal digits, at most 19 of them; null otherwise. */
        private fun count(value: String?): Long? {
            // The digit check rejects signs such as "+5" or "-5", which toLongOrNull would accept.
            // The 19-digit limit matches the length of Long.MAX_VALUE.
            if (value == null || value.isEmpty() || value.length > 19 ||
                !value.all { it in '0'..'9' }
            ) {
                return null
            }
            // A 19-digit value above Long.MAX_VALUE, such as 9999999999999999999, still gives null
            // here.
            return value.toLongOrNull()
        }

    }
}
