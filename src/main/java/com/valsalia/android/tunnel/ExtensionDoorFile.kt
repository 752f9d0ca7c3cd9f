package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.core.coreJson
import com.valsalia.core.models.ExtensionDoorNote
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlin.text.Charsets
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Writes the door note into a directory as one JSON file with a FIXED name —
 * one note, always current.
 *
 * @param dir The directory the note lives in.
 */
class ExtensionDoorFile(private val dir: File) : ExtensionDoorWriter {
    /** The note file's address. */
    val file: File get() = File(dir, NAME)

    override fun write(note: ExtensionDoorNote): Boolean {
        var temp: File? = null
        try {
            // The second check covers a directory that appeared between the first check and
            // mkdirs.
            if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
                throw java.io.IOException("the note's directory cannot be made")
            }
            // The temp file sits in the same directory so the atomic move stays on one file
            // system.
            val created = File.createTempFile("$NAME.", ".tmp", dir)
            temp = created
            java.io.FileOutputStream(created).use { out ->
                val bytes = encode(note).toByteArray(Charsets.UTF_8)
                out.write(bytes)
                // Flush to disk before the note is moved into place.
                out.fd.sync()
            }
            Files.move(
                created.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
            // Moved into place: no temporary file left to remove.
            temp = null
            return true
        } catch (e: Exception) {
            // Best effort: a failed write is reported, not thrown.
            Log.w(TAG, "the extension's door could not be written (${e::class.java.simpleName})")
            return false
        } finally {
            // Deletes the temp file after any failure; after a successful move temp is null, so
            // the note stays.
            temp?.delete()
        }
    }

    /**
     * Temp files from interrupted writes go first, so a later write starts without leftovers.
     */
    override fun clear(): Boolean =
        try {
            // Leftovers of an interrupted earlier write too.
            dir.listFiles { f -> f.name.startsWith("$NAME.") && f.name.endsWith(".tmp") }
                ?.forEach { it.delete() }
            // False only when the file is still there afterwards.
            !file.exists() || file.delete() || !file.exists()
        } catch (e: Exception) {
            Log.w(TAG, "the extension's door could not be cleared (${e::class.java.simpleName})")
            false
        }

    /** The pending note — `null` when there is none or it does not decode. */
    fun read(): ExtensionDoorNote? =
        try {
            // A note that cannot be read or decoded reads as no note.
            if (file.isFile) decode(file.readText(Charsets.UTF_8)) else null
        } catch (e: Exception) {
            null
        }

    companion object {
        /** The note's fixed name. */
        const val NAME = "extension-door.json"
        /** A log tag. */
        private const val TAG = "ValsaLiaTunnel"

        /**
         * Encodes [note] to the door-note JSON.
         *
         * 'port' is omitted when null — an object without the key reads back as null. 'at' is an
         * ISO-8601 string.
         */
        fun encode(note: ExtensionDoorNote): String =
            buildJsonObject {
                put("host", note.host)
                // A Number key — an Int, not a String.
                note.port?.let { put("port", it) }
                put("network", note.network)
                put("ask", note.ask.rawValue)
                put("seconds", note.seconds)
                // Instant.toString gives the ISO-8601 form that Instant.parse reads back in
                // decode.
                put("at", note.at.toString())
            }.toString()

        /**
         * Decodes a door-note JSON — the note, or `null` for an empty host, a port
         * outside 1..65535, an unknown ask, or a body that does not decode.
         */
        fun decode(text: String): ExtensionDoorNote? =
            try {
                // A body that is not a JSON object fails the cast and decodes to null.
                val obj = coreJson.parseToJsonElement(text) as JsonObject
                val port = (obj["port"] as JsonPrimitive?)?.let {
                    // A quoted port such as "443" is refused, though intOrNull would read it.
                    check(!it.isString)
                    // A non-integer number makes intOrNull null, and the !! throws.
                    it.intOrNull!!
                }
                check(port == null || port in 1..65535)
                val host = obj.getString("host")
                check(host.isNotEmpty())
                ExtensionDoorNote(
                    host = host,
                    port = port,
                    network = obj.getString("network"),
                    ask = ExtensionDoorNote.Ask.entries.first { it.rawValue == obj.getString("ask") },
                    seconds = (obj["seconds"] as JsonPrimitive).let {
                        // A quoted seconds value is refused, like a quoted port.
                        check(!it.isString)
                        it.doubleOrNull!!
                    },
                    at = Instant.parse(obj.getString("at")),
                )
            } catch (e: Exception) {
                null
            }

        /** The string value behind [key]; throws when it is missing or not a string. */
        private fun JsonObject.getString(key: String): String {
            // A missing key fails the cast; a JSON null passes it but fails the isString check.
            val e = this[key] as JsonPrimitive
            check(e.isString)
            return e.content
        }
    }
}
