package com.valsalia.core.config

import com.valsalia.core.coreJson
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * On-disk cache of the server-served Russia bypass list ([split-routes.json]): atomic temp-file +
 * ATOMIC_MOVE writes so a crash never leaves a torn file, and the file size capped on read so a
 * hostile planted file cannot exhaust memory. Pure JVM.
 *
 * `load` is best-effort: any missing, undecodable, or oversized file is treated as "no list yet"
 * rather than an error, so a corrupt cache never breaks routing.
 */
class SplitRoutesStore(val dir: File) {

    /**
     * Built from dir on each access; nothing is created on disk here.
     */
    val file: File get() = File(dir, fileName)

    /** The cached list, or `null` if absent, unreadable, corrupt, or oversized. */
    fun load(): SplitRoutes? = try {
        // Holds the decoded list, not a size. A missing file throws FileNotFoundException, an
        // IOException, so it also ends as null.
        val size = FileInputStream(file).use { input ->
            // Stat the open handle before reading, so an oversized file is rejected cheaply.
            if (input.channel.size() > maxFileBytes) return null
            // The read is capped again because the file can grow after the size check; readAtMost
            // then returns null.
            decode((readAtMost(input, maxFileBytes) ?: return null).decodeToString())
        }
        size
    } catch (e: IOException) {
        // A corrupt/unreadable cache is a stale or bad list, never a reason to drop the routes.
        null
    }

    /** Persists [routes] atomically, so a torn write can never corrupt the cached list. */
    fun save(routes: SplitRoutes) {
        val bytes = coreJson.encodeToString(SplitRoutes.serializer(), routes).toByteArray(Charsets.UTF_8)

        // The temporary is in the same directory so the move stays on one filesystem, as
        // ATOMIC_MOVE needs. Its name matches the sweep's prefix and suffix filter.
        val temp = File.createTempFile("$fileName.", TEMP_SUFFIX, dir)
        // The sweep runs after the temporary exists because its timestamp is the reference clock.
        sweepStaleTemporaries(besides = temp)
        try {
            FileOutputStream(temp).use { out ->
                out.write(bytes)
                // Forces the bytes to disk before the rename, so a crash cannot expose a renamed
                // but unwritten file.
                out.fd.sync()
            }
            // load sees either the old file or the new one, never a mix; on failure the old cache
            // stays as it was.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Throwable) {
            // A failed write or move drops its temporary; a crash mid-write leaves a harmless .tmp.
            temp.delete()
            // Rethrown so the caller sees the failure; in the refresher this also skips the stamp.
            throw e
        }
    }

    private fun sweepStaleTemporaries(besides: File) {
        // Anchor orphan age to the fresh temporary's own filesystem timestamp rather than
        // comparing the wall clock with file timestamps.
        val freshStamp = besides.lastModified()
        // A zero stamp means the time could not be read, so there is no reference to judge orphans
        // by.
        if (freshStamp <= 0L) return
        // With a fresh stamp of 1_000_000 ms the cutoff is 940_000; a leftover from 939_999 is
        // deleted, one from 950_000 is kept.
        val cutoff = freshStamp - staleTemporaryMillis
        dir.listFiles { f ->
            f.name != besides.name &&
                f.name.startsWith("$fileName.") &&
                f.name.endsWith(TEMP_SUFFIX) &&
                f.isFile &&
                f.lastModified() < cutoff
        }?.forEach { it.delete() }
    }

    companion object {
        const val fileName = "split-routes.json"

        /** The list refreshes in the background at most once per day. */
        val refreshInterval: Duration = 24.toDuration(DurationUnit.HOURS)

        /** Headroom for the list payload while refusing an abusive file. */
        const val maxFileBytes = 1024 * 1024
        private const val TEMP_SUFFIX = ".tmp"

        /** Age after which a leftover temporary counts as an orphan, measured against the fresh
         *  temporary's filesystem-clock stamp. */
        const val staleTemporaryMillis = 60_000L

        /** Reads the whole stream up to [limit] bytes; returns `null` once it would be exceeded. */
        private fun readAtMost(input: InputStream, limit: Int): ByteArray? {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // Checked before writing, so the buffer never passes the limit; a file of exactly
                // maxFileBytes is accepted.
                if (out.size() + n > limit) return null
                out.write(buffer, 0, n)
            }
            return out.toByteArray()
        }

        /** Decodes a cached list, or `null` if it is not valid JSON of the [SplitRoutes] shape. */
        internal fun decode(text: String): SplitRoutes? = try {
            coreJson.decodeFromString(SplitRoutes.serializer(), text)
        } catch (e: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException, so this covers a structural
            // mismatch as well as an out-of-range value.
            null
        }

        /**
         * Whether the list is due for a refresh at [now], relative to when it was last fetched
         * ([lastFetched], `null` = never). True on a missing stamp, after [refreshInterval], or when
         * the stamp is in the future (system clock moved back) so a refresh is not suppressed
         * indefinitely.
         */
        fun shouldRefresh(lastFetched: Instant?, now: Instant): Boolean {
            if (lastFetched == null) return true
            // Negative when lastFetched is after now.
            val between = java.time.Duration.between(lastFetched, now)
            // Both parts are added because seconds can be negative while nano stays in
            // 0..999_999_999: minus half a second is seconds -1 plus nano 500_000_000.
            val elapsed = between.seconds.toDuration(DurationUnit.SECONDS) +
                between.nano.toDuration(DurationUnit.NANOSECONDS)
            // An elapsed time of exactly 24 hours counts as due.
            return elapsed >= refreshInterval || elapsed.isNegative()
        }
    }
}
