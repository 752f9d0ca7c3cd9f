package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.servers.writeAtomically
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The record of the interface address the tunnel asks for: the first line holds the
 * address in use, the second the one an attempt is still asking for.
 */
class TunnelInterfaceFile(private val dir: File) {

    /**
     * Built anew on each use, so every read and write goes to the same path under [dir].
     */
    private val file: File
        get() = File(dir, FILE_NAME)

    /**
     * Marks [address] as asked for, and returns how the attempt leaves the record once it
     * ends: opened, the address becomes the one in use; either way it stops being the one
     * asked for. An empty address marks nothing.
     */
    fun asked(address: String): (Boolean) -> Unit {
        if (address.isEmpty()) return {}
        // The address in use is kept. An earlier ask still standing on the second line is replaced
        // by this one.
        val kept = lines().firstOrNull().orEmpty()
        write(kept, address)
        return { opened ->
            val now = lines()
            val stillAsked = now.getOrNull(1).orEmpty()
                .let { if (it == address) "" else it }
            // A failed attempt leaves the address in use as it stands now, not as it stood when
            // asked.
            val stillTaken = if (opened) address else now.firstOrNull().orEmpty()
            write(stillTaken, stillAsked)
        }
    }

    /** Every non-empty address the record holds, without repeats, one per line. */
    fun read(): String =
        lines().filter(String::isNotEmpty).distinct().joinToString("\n")

    /**
     * The trimmed lines of the record; a missing or unreadable record reads as none.
     */
    private fun lines(): List<String> =
        try {
            // Trimming drops a stray "\r", so a line still compares equal to the address written.
            file.readText(Charsets.UTF_8).lines().map(String::trim)
        } catch (e: FileNotFoundException) {
            emptyList()
        } catch (ioe: IOException) {
            Log.w(TAG, "the address of the interface asked for does not read (${ioe.javaClass.simpleName}); read as none")
            emptyList()
        }

    private fun write(kept: String, asked: String) {
        try {
            // Both lines are always written, even when one is empty; [read] filters the empty ones
            // out.
            writeAtomically(file, (kept + "\n" + asked).toByteArray(Charsets.UTF_8))
        } catch (ioe: IOException) {
            // Left unwritten, the address may be taken for another VPN's.
            Log.w(TAG, "the address of the interface asked for could not be written (${ioe.javaClass.simpleName}); " +
                "the app may take it for another VPN's")
        }
    }

    companion object {
        const val FILE_NAME = "tunnel-interface"
        private const val TAG = "ValsaLiaTunnel"
    }
}
