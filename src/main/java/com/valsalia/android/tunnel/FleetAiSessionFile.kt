package com.valsalia.android.tunnel

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.text.Charsets

/**
 * Stores the advisor's session notes as one JSON file with a FIXED name —
 * one note, always current. The write is atomic: written aside, synced,
 * then moved into place. A broken body reads like no note at all.
 *
 * @param dir The directory the notes live in.
 */
internal class FleetAiSessionFile(private val dir: File) {
    /** The note file's address. */
    val file: File get() = File(dir, FILE_NAME)

    /**
     * Writes [notes], replacing the file.
     *
     * It throws on a failed write.
     */
    fun write(notes: FleetAiSessionNotes) {
        // The second check covers a directory that appeared between the first check and mkdirs.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
            throw java.io.IOException("the notes' directory cannot be made")
        }
        // Encoded before the temp file exists, so an encoding failure leaves no file behind.
        val bytes = FleetAiSessionNotes.encode(notes).toByteArray(Charsets.UTF_8)
        val temp = File.createTempFile("$FILE_NAME.", ".tmp", dir)
        // Readers see either the old file or the complete new one, never a partial write.
        try {
            java.io.FileOutputStream(temp).use { out ->
                out.write(bytes)
                out.fd.sync()
            }
            Files.move(
                temp.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: Throwable) {
            temp.delete()
            throw e
        }
    }

    /** The stored notes — `null` without a file or one that does not decode. */
    fun read(): FleetAiSessionNotes? =
        try {
            if (file.isFile) FleetAiSessionNotes.decode(file.readText(Charsets.UTF_8)) else null
        } catch (e: Exception) {
            null
        }

    /** Deletes the file. `true` also when there was none. */
    fun delete(): Boolean = !file.exists() || file.delete() || !file.exists()

    companion object {
        /** The file's fixed name. */
        const val FILE_NAME = "fleet-ai-session.json"
    }
}
