package com.valsalia.core.logic

import java.util.concurrent.atomic.AtomicInteger

/**
 * Samples how much memory the process holds and keeps the peak.
 *
 * The readers are injected, so the sampling arithmetic can be tested with
 * canned numbers.
 */
class MemoryFootprint(
    /** The live reading in MB. */
    private val reading: () -> Int?,
) {
    /**
     * Starts at 0, so peakMB reads 0 until a sample succeeds.
     */
    private val peak = AtomicInteger(0)

    /** Takes one reading, folding it into the peak. Null when the reading fails. */
    fun sample(): Int? {
        val mb = currentMB() ?: return null
        // Taking the max atomically keeps the peak right when samples race across threads. It
        // never decreases.
        peak.accumulateAndGet(mb) { a, b -> maxOf(a, b) }
        return mb
    }

    /** The live reading without touching the peak. */
    fun currentMB(): Int? = try {
        reading()
    } catch (e: Exception) {
        null
    }

    val peakMB: Int get() = peak.get()

    /** "42 MB (peak 58)" — or just "42 MB" while the reading is the peak. */
    fun describe(): String {
        val mb = sample() ?: return "not known"
        // sample() has already folded mb into the peak, so equality means this reading is the
        // highest so far.
        return if (mb == peakMB) "$mb MB" else "$mb MB (peak $peakMB)"
    }

    companion object {
        /** Pss + SwapPss from a smaps_rollup text, in kB; null without a Pss line. */
        fun rollupKB(text: String): Long? {
            fun field(name: String): Long? =
                text.lineSequence()
                    .map { it.trim() }
                    .firstOrNull { it.startsWith(name) }
                    ?.removePrefix(name)?.trim()?.removeSuffix("kB")?.trim()
                    ?.toLongOrNull()
            // A missing SwapPss counts as 0, and a missing Pss gives null. "Pss: 40960 kB" and
            // "SwapPss: 1024 kB" give 41984.
            return field("Pss:")?.plus(field("SwapPss:") ?: 0L)
        }

        /**
         * The rollup figure in MB, falling back to [fallbackKB] when the rollup
         * can't be read or parsed. A failing reader counts as no answer; null
         * when neither gives a positive figure.
         */
        fun rollupMB(
            read: () -> String?,
            fallbackKB: () -> Long,
        ): Int? {
            val fromRollup = (try { read() } catch (e: Exception) { null })
                ?.let(::rollupKB)
            val kb = fromRollup ?: try { fallbackKB() } catch (e: Exception) { 0L }
            // Division truncates, so 41984 kB gives 41 MB. Anything under 1024 kB gives 0, not
            // null.
            return if (kb > 0) (kb / 1024).toInt() else null
        }
    }
}
