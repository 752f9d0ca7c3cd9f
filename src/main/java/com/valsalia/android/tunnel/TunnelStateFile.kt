package com.valsalia.android.tunnel

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The file the tunnel's state is kept in.
 *
 * Read without locks; what it says is checked against the live processes after the read.
 */
class TunnelStateFile(private val dir: File) {
    /** The file. */
    val file: File
        get() = File(dir, FILE_NAME)

    /**
     * Writes `record`, replacing whatever was there.
     *
     * Written whole through a temporary file that is synced and then moved over the old one, so a
     * reader sees the old file or the new one, never half of either.
     */
    fun write(record: TunnelStateRecord) {
        // The second isDirectory check covers another writer making the directory between the
        // first check and mkdirs, which then returns false.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
            throw IOException("the state file's directory cannot be made")
        }
        val bytes = TunnelStateCodec.encode(record).toByteArray(Charsets.UTF_8)
        // The temporary file is made in the same directory so the rename stays on one filesystem
        // and replaces the old file in a single step.
        val temporary = File.createTempFile("$FILE_NAME.", TEMP_SUFFIX, dir)
        try {
            FileOutputStream(temporary).use {
                it.write(bytes)
                // Syncing before the rename keeps the name from ever pointing at bytes that a
                // crash could still lose.
                it.fd.sync()
            }
            Os.rename(temporary.path, file.path)
        } catch (e: Throwable) {
            // Any failure, the rename included, removes the temporary and rethrows, leaving the
            // old state file as it was.
            temporary.delete()
            throw e
        }

        // Runs only after a successful rename; without it a crash could bring back the old
        // directory entry.
        syncDirectory()
    }

    /**
     * Pins the rename to the disk by syncing the directory it happened in.
     */
    private fun syncDirectory() {
        val descriptor = Os.open(dir.path, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } catch (e: ErrnoException) {
            // A filesystem without directory fsync refuses with EINVAL: not a loss.
            if (e.errno != OsConstants.EINVAL) {
                throw e
            }
        } finally {
            Os.close(descriptor)
        }
    }

    /**
     * What is written there: `null` when there is no file, it cannot be read, or it is not a
     * record this build wrote; the record otherwise.
     */
    fun read(): TunnelStateRecord? {
        val text =
            try {
                // A missing path or a directory reads as null without a warning.
                file.takeIf(File::isFile)?.readText(Charsets.UTF_8)
            } catch (e: Exception) {
                Log.w(TAG, "the state file does not read (${e.javaClass.simpleName})")
                null
            }
        if (text == null) {
            return null
        }
        return TunnelStateCodec.decode(text) ?: run {
            Log.w(TAG, "the state file is not a record this build wrote; read as none")
            null
        }
    }

    companion object {
        const val FILE_NAME = "tunnel-state.json"
        private const val TEMP_SUFFIX = ".tmp"

        private const val TAG = "ValsaLiaTunnel"
    }
}
