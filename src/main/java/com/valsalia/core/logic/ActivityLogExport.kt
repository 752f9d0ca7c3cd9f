package com.valsalia.core.logic

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.Charsets

/**
 * Export the activity log as a human-readable text document.
 *
 * The document itself is built by [ActivityLog.document]; this object writes it to a .txt file.
 */
object ActivityLogExport {

    /** Name of the folder that holds exported logs. */
    const val directoryName = "shared-logs"

    /** Default export folder, under the system temp directory. */
    val defaultDirectory: File
        get() = File(System.getProperty("java.io.tmpdir"), directoryName)

    /**
     * Write [entries] to a new file under [into] (default: [defaultDirectory]) and return it.
     * Anything already in [into] is removed first. [now] timestamps the content and the file name.
     * Without a [header], a device header for [now] and [timeZone] is used.
     */
    fun write(entries: List<ActivityLog.Entry>, header: List<String>? = null,
               window: ActivityLog.Window? = null,
               into: File = defaultDirectory, now: Instant = Instant.now(),
               timeZone: ZoneId = ZoneId.systemDefault()): File {
        // Any earlier exports and leftover .partial drafts are deleted first, so after a
        // successful call the folder holds only this export.
        Files.createDirectories(into.toPath())
        into.listFiles()?.forEach { sweep(it.toPath()) }
        val file = File(into, ActivityLog.fileName(now, timeZone))
        val content = ActivityLog.document(
            entries, header ?: deviceHeader(now, timeZone = timeZone), window, now = now, timeZone = timeZone
        )

        // Atomic write: write to temp, then move to final name.
        val draft = Files.createTempFile(into.toPath(), ".${file.name}.", ".partial")
        // The draft is created in the target folder so ATOMIC_MOVE stays within one file system
        // and readers never see a half-written file.
        try {
            Files.write(draft, content.toByteArray(Charsets.UTF_8))
            Files.move(
                draft, file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
            return file
        } catch (e: IOException) {
            // If the write or move fails, the draft is removed and the original exception is
            // rethrown, so no .partial file is left behind.
            Files.deleteIfExists(draft)
            throw e
        }
    }

    /** App and device details shown in the export header. */
    data class Provenance(
        val name: String = "ValsaLia",
        val version: String = "?",
        val build: String = "?",
        val model: String = "unknown",
        val androidRelease: String = "?"
    )

    fun deviceHeader(now: Instant = Instant.now(), provenance: Provenance = Provenance(),
                      timeZone: ZoneId = ZoneId.systemDefault()): List<String> {
        /**
         * Locale.ROOT keeps the digits ASCII whatever the device locale is. XXXXX prints the
         * offset as "+05:30", or "Z" at UTC.
         */
        val fmt = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss XXXXX", Locale.ROOT)
            .withZone(timeZone)
        return listOf(
            "app: ${provenance.name} ${provenance.version} (${provenance.build})",
            "device: ${provenance.model}, Android ${provenance.androidRelease}",
            "exported: ${fmt.format(now)}"
        )
    }

    /** Delete [path] and, if it is a directory, everything below it, ignoring failures. */
    private fun sweep(path: Path) {
        // On a plain file the walk visits just that file, and on a directory it deletes the
        // children before the directory itself.
        try {
            Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    runCatching { Files.delete(file) }
                    return FileVisitResult.CONTINUE
                }
                // An entry whose attributes can't be read is still deleted where possible, and the
                // walk carries on.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                    runCatching { Files.delete(file) }
                    return FileVisitResult.CONTINUE
                }
                // If a child could not be deleted, deleting the directory also fails, and that
                // failure is ignored.
                override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                    runCatching { Files.delete(dir) }
                    return FileVisitResult.CONTINUE
                }
            })
        } catch (_: IOException) {
            // Best-effort cleanup.
        }
    }
}
