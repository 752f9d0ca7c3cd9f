package com.valsalia.android.journal

import android.util.Log
import com.valsalia.core.logic.ActivityLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.util.UUID

/**
 * One source's part of [ActivityLog], streamed to files in [directory] as it is written.
 *
 * The tape is kept in two halves: the live file, and an older one it is rotated into once it
 * reaches [halfBytes]. Readers take the older half first, then the live one.
 */
internal class JournalTape(
    /** The directory the tape lives in. */
    val directory: File,
    val source: ActivityLog.Source,
    private val halfBytes: Long = HALF_BYTES,
    /**
     * A test seam: runs just before a rotation (see [rotateLocked]). Production passes nothing.
     */
    private val beforeRotate: () -> Unit = {},
    /**
     * A test seam: told the mark's file name each time a mark is read from disk.
     * Production passes nothing.
     */
    private val onMarkRead: (String) -> Unit = {},
    /**
     * A test seam: runs between reading the erase mark and taking the tape's lock.
     * Production passes nothing.
     */
    private val beforeLock: () -> Unit = {},
) {
    constructor(directory: File, source: ActivityLog.Source) :
        this(directory, source, HALF_BYTES, {}, {}, {})

    private val lock = Any()
    private var out: FileOutputStream? = null
    // The identity of the file [out] writes to, or null if it could not be read.
    private var held: Any? = null
    private var heldBytes = 0L
    private var failing = false

    // The erase token last acknowledged in [ack], read from disk on the first look.
    private var answeredRead = false
    private var answered: String? = null

    // The run the next line would continue.
    private var lastText: String? = null
    private var lastAt: Instant = ActivityLog.distantPast
    private var lastRepeats = 0
    private var countedRepeats = 0   // the repeats count already written to the tape
    private var countedAtMs = 0L

    private val current = File(directory, fileName(source, older = false))
    private val older = File(directory, fileName(source, older = true))
    private val ack = File(directory, ackName(source))
    private val eraseMark = Mark(File(directory, ERASE_MARK))
    private val clearMark = Mark(File(directory, CLEAR_MARK))

    companion object {
        /** The budget of one source's tape; each half is rotated at half of it by default. */
        const val BUDGET_BYTES = 512L * 1024
        const val HALF_BYTES = BUDGET_BYTES / 2

        /** How often a live run's count is written out again. */
        const val RECOUNT_EVERY_MS = 60_000L

        private const val TAG = "ValsaLiaJournal"

        /**
         * The file that acknowledges an erase token for a source, written only after that
         * source's tape files are gone.
         */
        fun ackName(source: ActivityLog.Source): String = "${source.tag}.erased"

        /** The marks a wipe and a clear write, shared by every tape in the directory. */
        const val ERASE_MARK = "erased"
        const val CLEAR_MARK = "cleared-at"

        /** Every file name a tape may use, including the acks and the marks. */
        val names: List<String> get() = ActivityLog.Source.entries.flatMap {
            listOf(
                fileName(it, older = false),
                fileName(it, older = true),
                ackName(it),
            )
        } + listOf(ERASE_MARK, CLEAR_MARK)

        /** The lines of one source's tape, older half first, with runs folded. */
        fun lines(directory: File, source: ActivityLog.Source): List<String> =
            lines(directory, source) {}

        /** The test seam: see [read]. Production passes nothing. */
        internal fun lines(
            directory: File,
            source: ActivityLog.Source,
            betweenHalves: () -> Unit,
        ): List<String> {
            val entries = ActivityLog.folded(
                read(directory, source, betweenHalves).map { ActivityLog.decode(it, source) },
            )
            // Re-encode, so the carried time survives into the answer. A line that did not
            // carry one goes out bare, which is how it came in.
            return entries.map {
                if (it.at == ActivityLog.distantPast) it.text
                else ActivityLog.encode(it.at, it.repeats, it.text)
            }
        }

        /** Older half first, then live — the tape's own order. */
        private fun read(
            directory: File,
            source: ActivityLog.Source,
            betweenHalves: () -> Unit,
        ): List<String> {
            val old = File(directory, fileName(source, older = true))
            val live = File(directory, fileName(source, older = false))
            // Read again while a rotation moves the halves under the read, up to three times.
            var last = emptyList<String>()
            repeat(3) {
                val before = fileKey(old) to fileKey(live)
                val oldLines = linesOf(old)
                // A test seam between the reads of the two halves.
                betweenHalves()
                val liveLines = linesOf(live)
                val agreed = before == (fileKey(old) to fileKey(live))
                last = oldLines + liveLines
                if (agreed) return last
            }
            // The halves kept moving: the last read is returned.
            return last
        }

        /**
         * The complete lines of one half: the unterminated last piece, empty lines and lines
         * ending in the end mark are dropped. An unreadable file reads as empty.
         */
        private fun linesOf(file: File): List<String> {
            val bytes = try {
                file.readBytes()
            } catch (_: IOException) {
                return emptyList()
            }
            if (bytes.isEmpty()) return emptyList()
            return String(bytes, Charsets.UTF_8).split('\n').dropLast(1)
                .filter { it.isNotEmpty() && !it.endsWith('\u0018') }
        }

        /** Both sources' tapes merged, with the last clear applied. */
        fun entries(directory: File): List<ActivityLog.Entry> {
            val erased = readToken(File(directory, ERASE_MARK))
            val clearedAt = readToken(File(directory, CLEAR_MARK))
                ?.toLongOrNull()?.let(Instant::ofEpochMilli)
            return ActivityLog.merge(
                entriesHalf(erased, directory, ActivityLog.Source.App),
                entriesHalf(erased, directory, ActivityLog.Source.Tunnel),
                clearedAt,
            )
        }

        /** A source's lines, or none while an erase it has not acknowledged stands. */
        private fun entriesHalf(
            erased: String?,
            directory: File,
            source: ActivityLog.Source,
        ): List<String> =
            if (erased != null && erased != readToken(File(directory, ackName(source)))) {
                emptyList()
            } else {
                read(directory, source) {}
            }

        /** Writes the clear mark with the time of [at]. */
        fun clear(directory: File, at: Instant) =
            writeToken(File(directory, CLEAR_MARK), at.toEpochMilli().toString())

        /**
         * Writes a new erase mark. Each tape deletes its files and acknowledges the token the
         * next time it is written to or told to honour it.
         */
        fun markErased(directory: File, token: String = UUID.randomUUID().toString()) =
            writeToken(File(directory, ERASE_MARK), token)

        /** A mark's trimmed text, or null if it is missing, empty or unreadable. */
        private fun readToken(file: File): String? {
            if (!file.isFile) return null
            return try {
                file.readText(Charsets.UTF_8).trim().takeIf { it.isNotEmpty() }
            } catch (_: IOException) {
                null
            }
        }

        /** Writes through a temporary file and a rename, so a reader never sees part of a token. */
        private fun writeToken(file: File, token: String) {
            val dir = file.parentFile ?: throw IOException("no directory")
            if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
                throw IOException("the tape's directory could not be made")
            }
            val temp = File.createTempFile(".${file.name}.", ".tmp", dir)
            try {
                temp.writeText(token, Charsets.UTF_8)
                if (!temp.renameTo(file)) throw IOException("${file.name} could not be written")
            } finally {
                if (temp.exists()) temp.delete()
            }
        }

        fun fileName(source: ActivityLog.Source, older: Boolean): String =
            if (older) "${source.tag}.old.log" else "${source.tag}.log"

        /**
         * `(length, missingFinalNewline)` — the two facts the size accounting needs, read from
         * the file itself rather than assumed from the writes.
         */
        private fun sizeOf(file: File): Pair<Long, Boolean> {
            val len = file.length()
            if (len == 0L) return 0L to false
            val needsNewline = RandomAccessFile(file, "r").use {
                it.seek(len - 1)
                it.read() != '\n'.code
            }
            return len to needsNewline
        }

        /** The file's identity on disk, not following links; null if it cannot be read. */
        internal fun fileKey(file: File): Any? = try {
            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                .fileKey()
        } catch (_: IOException) {
            null
        }
    }

    /**
     * Appends [text] to the tape, folding it into the current run when it continues it.
     * Failures are logged, never raised.
     */
    fun append(text: String, at: Instant = Instant.now()) {
        val erased: String?
        try {
            erased = eraseMark.word()
        } catch (e: Exception) {
            synchronized(lock) { warn(e) }
            return
        }
        // The mark is read before the lock; the write goes ahead only if it is still the
        // token honoured under the lock.
        beforeLock()
        synchronized(lock) {
            try {
                if (honourEraseLocked() != erased) return
                val line = JournalLine.of(text)
                // A repeat continues the run only if no clear was marked since its last line.
                if (ActivityLog.continuesRun(lastText, lastAt, line, at) && !clearedSinceRunLocked()) {
                    lastRepeats++
                } else {
                    if (lastRepeats > countedRepeats) countLocked(at)   // the run that ended meanwhile
                    lastText = line
                    lastAt = at
                    lastRepeats = 1
                    countedRepeats = 1
                    countedAtMs = at.toEpochMilli()
                    put(ActivityLog.encode(at, 1, line))
                    return
                }
                // A live run's count is written out on the clock too, not only when the run ends.
                if (at.toEpochMilli() - countedAtMs >= RECOUNT_EVERY_MS) countLocked(at)
            } catch (e: Exception) {
                // A journal write never raises to its caller.
                warn(e)
            }
        }
    }

    /** Honours an erase mark without waiting for a write to notice it. */
    fun honourErase() {
        synchronized(lock) {
            try { honourEraseLocked() } catch (e: Exception) { warn(e) }
        }
    }

    /**
     * Deletes the tape's files for an unanswered erase mark and acknowledges it. Returns the
     * mark's token, or null if there is none.
     */
    private fun honourEraseLocked(): String? {
        val erased = eraseMark.word() ?: return null
        // The ack is read from disk on the first look, so an erase a previous process did not
        // finish is still found.
        if (!answeredRead) {
            answered = readToken(ack)
            answeredRead = true
        }
        if (erased == answered) return erased
        closeLocked()
        current.delete(); older.delete()
        lastText = null; lastRepeats = 0; countedRepeats = 0
        if (current.exists() || older.exists()) throw IOException("the tape's own files would not go")
        // The ack is written last: an erase interrupted before it is finished next time.
        writeToken(ack, erased)
        answered = erased
        return erased
    }

    /** Whether a clear was marked after the current run's last line. */
    private fun clearedSinceRunLocked(): Boolean =
        clearMark.word()?.toLongOrNull()?.let { it > lastAt.toEpochMilli() } ?: false

    /** Writes the current run's line with its count so far, and records what was written. */
    private fun countLocked(now: Instant) {
        val text = lastText ?: return
        if (put(ActivityLog.encode(lastAt, lastRepeats, text))) {
            countedRepeats = lastRepeats
            countedAtMs = now.toEpochMilli()
        }
    }

    /**
     * Writes one line, aging the half out first if it would not fit. Returns `false` when the
     * write did not happen, so the caller records no progress it did not make.
     */
    private fun put(line: String): Boolean {
        val bytes = (line + "\n").toByteArray(Charsets.UTF_8)
        var stream = openLocked() ?: return false
        if (heldBytes > 0 && heldBytes + bytes.size > halfBytes) {
            rotateLocked()
            stream = openLocked() ?: return false
        }
        // A failed write drops the handle, so the next write reopens the file.
        try {
            stream.write(bytes)
        } catch (e: IOException) {
            closeLocked()
            throw e
        }
        heldBytes += bytes.size
        failing = false
        // Rotate AT halfBytes, so a full half is aged out before the next write.
        if (heldBytes >= halfBytes) rotateLocked()
        return true
    }

    /** Opens the live half for appending, with the handle tied to the file's identity. */
    private fun openLocked(): FileOutputStream? {
        val existing = out
        if (existing != null) {
            if (holdsCurrent()) return existing
            closeLocked()   // the half under the handle is no longer the live half
        }
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("the tape's directory could not be made")
        }
        var fresh: FileOutputStream? = null
        var key: Any? = null
        // Opened again while the file is replaced between the identity check and the open.
        for (attempt in 0 until 3) {
            val before = fileKey(current)
            val opened = FileOutputStream(current, true)
            val after = fileKey(current)
            if (after == null || before == null || before == after) {
                fresh = opened
                key = after
                break
            }
            opened.close()
        }
        val stream = fresh ?: throw IOException("the tape's current half kept changing under the open")
        out = stream
        held = key
        val (size, missingNewline) = sizeOf(current)
        heldBytes = size
        if (missingNewline) {
            // Ends a torn last line with the end mark, so readers skip it.
            stream.write(byteArrayOf(0x18, 0x0A))
            heldBytes += 2
        }
        return stream
    }

    /**
     * Whether the live half on disk is still the file behind the handle. Without a known
     * identity, whether the live half exists at all.
     */
    private fun holdsCurrent(): Boolean {
        val held = held
        return if (held == null) current.exists() else held == fileKey(current)
    }

    /** Ages the live half out into the older one. */
    private fun rotateLocked() {
        beforeRotate()
        val holds = holdsCurrent()
        // The handle is dropped first: `FileOutputStream` keeps writing to a renamed file.
        closeLocked()
        if (holds && !current.renameTo(older)) {
            Log.w(TAG, "journal: the ${source.tag} half could not be turned")
        }
    }

    private fun closeLocked() {
        try {
            out?.close()
        } catch (_: IOException) {
        }
        out = null
        held = null
        heldBytes = 0L
    }

    /** Logs a failed write once until a write succeeds again. */
    private fun warn(e: Exception) {
        if (!failing) {
            Log.w(TAG, "journal: the ${source.tag} tape was not written (${e.javaClass.simpleName})")
        }
        failing = true
    }

    /**
     * A mark file's token, read again only when the file's identity or modification time
     * changes.
     */
    private inner class Mark(private val file: File) {
        private var seen: Any? = null
        private var word: String? = null

        /** The mark's token, or null if the mark is not a regular file. */
        @Synchronized
        fun word(): String? {
            val attrs = try {
                Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            } catch (_: IOException) {
                null
            }
            if (attrs == null || !attrs.isRegularFile) {
                seen = null
                word = null
                return null
            }
            val id = attrs.fileKey()?.let { it to attrs.lastModifiedTime() }
            if (id != null && id == seen) return word
            word = readToken(file)
            seen = id
            onMarkRead(file.name)
            return word
        }
    }
}
