package com.valsalia.android.servers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes [bytes] to [file] so no other reader ever sees it half-written
 * and a crash leaves the old content or the new — never a torn file.
 * Temp + fsync + rename in the file's own directory.
 */
@Throws(IOException::class)
internal fun writeAtomically(file: File, bytes: ByteArray) {
    val dir = file.absoluteFile.parentFile ?: throw IOException("no directory for the file")
    // mkdirs returns false if another writer made the directory first, hence the second check.
    if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
        throw IOException("the file's directory cannot be made")
    }
    // The temp sits in the same directory so the move stays on one filesystem, which ATOMIC_MOVE
    // requires.
    val temp = File.createTempFile(file.name + ".", ".tmp", dir)
    try {
        FileOutputStream(temp).use { stream ->
            stream.write(bytes)
            // Synced before the rename, so the new name never points at unwritten data.
            stream.fd.sync()
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Throwable) {
        temp.delete() // the temp of a torn write goes too
        throw e
    }
}
