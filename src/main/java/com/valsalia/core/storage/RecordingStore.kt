package com.valsalia.core.storage

import com.valsalia.core.logic.instantOfEpoch
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant

/**
 * The recording's durable facts: the moment a recording began, and
 * where its journal lives.
 */
class RecordingStore(val container: File) {

    /** The epoch-second start time; survives the process. */
    fun getTrafficRecordingStartedAtEpoch(): Double? {
        // Any read failure, including a missing file, means no mark.
        val raw = try {
            File(container, MARK_FILE).readText()
        } catch (e: IOException) {
            return null
        }

        // Text that is not numeric, NaN, infinite, zero or negative is read as no mark.
        return raw.trim().toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0 }
    }

    /** The live mark's start [Instant]. */
    val trafficRecordingStartedAt: Instant?
        get() = getTrafficRecordingStartedAtEpoch()?.let(Companion::instantOf)

    /**
     * Files or clears the mark.
     *
     * The write stages to a temporary file and moves it into place, so a
     * crash mid write leaves the previous mark rather than a partial one.
     */
    @Throws(IOException::class)
    fun setTrafficRecordingStartedAt(value: Instant?) {
        val mark = File(container, MARK_FILE)

        if (value == null) {
            // Clearing an absent mark is a no-op.
            if (!mark.exists()) {
                return
            }

            if (!mark.delete()) {
                throw IOException("the recording's mark could not be removed")
            }
            return
        }

        // isDirectory is checked again after mkdirs, because mkdirs returns false if something
        // else created the directory in between.
        if (!container.isDirectory && !container.mkdirs() && !container.isDirectory) {
            throw IOException("no directory for the recording's mark")
        }

        // The staging file sits beside the mark, so the move never crosses file systems. An atomic
        // move cannot cross them.
        val pending = File(container, "$MARK_FILE.tmp")
        // This overwrites any stale staging file left by an earlier crash.
        pending.writeText(epochOf(value).toString())

        // The replacing move must be atomic.
        Files.move(
            pending.toPath(),
            mark.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    /** The journal file of the traffic recording. */
    val trafficRecordingJournalFile: File
        get() = File(container, "traffic-recording.jsonl")

    /**
     * In epochOf, epochSecond 1 with nano 500_000_000 gives 1.5. Near 2^31 seconds a Double keeps
     * only about half a microsecond of precision.
     */
    companion object {
        /** The directory and the mark file's name. */
        const val DIRECTORY = "recording"
        const val MARK_FILE = "started-at"

        fun instantOf(epochSeconds: Double): Instant =
            instantOfEpoch(epochSeconds)

        /** Integer seconds plus the fraction from the nanoseconds. */
        fun epochOf(instant: Instant): Double =
            instant.epochSecond + instant.nano.toDouble() / 1_000_000_000.0
    }
}
