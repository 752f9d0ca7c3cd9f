package com.valsalia.android.servers

import android.util.Log
import com.valsalia.core.coreJson
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The last measured delay for each server, by server id, kept in one JSON file.
 */
class PingFile(private val file: File) {

    /** The stored delays; an absent or unreadable file reads as empty. */
    fun read(): Map<Long, Int> {
        // A missing path, or a directory, reads as empty without a log line.
        if (!file.isFile) return emptyMap()
        return try {
            // A single bad key or value fails the whole decode, and the file reads as empty rather
            // than partly.
            coreJson.decodeFromString(serializer, file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            // Only the exception's class goes to the log, not its message.
            Log.w(TAG, "pings: the file does not read, taken as empty (${e.javaClass.simpleName})")
            emptyMap()
        }
    }

    /** Writes the delays through [writeAtomically]; a failure is logged, not thrown. */
    fun write(lastMeasured: Map<Long, Int>) {
        try {
            // The bytes are fully encoded before the file is touched, so an encoding failure
            // leaves the old file untouched.
            writeAtomically(file, coreJson.encodeToString(serializer, lastMeasured).toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            // Callers cannot see this failure; the next read returns whatever the file still
            // holds.
            Log.w(TAG, "pings: the file was not written (${e.javaClass.simpleName})")
        }
    }

    companion object {
        const val NAME = "pings.json"

        /**
         * This shares KernelHandshake's tag, so both lines fall under one log filter.
         */
        private const val TAG = "ValsaLiaPings"

        /** One definition of the format, for the reader and the writer. */
        private val serializer = MapSerializer(keySerializer = Long.serializer(), valueSerializer = Int.serializer())
    }
}
