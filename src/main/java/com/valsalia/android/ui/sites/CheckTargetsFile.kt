/*
 * Keeps cached target lists for several servers in one JSON object keyed by the server id as a
 * decimal string, each entry holding the encoded targets, the fetch instant as ISO-8601 text, and
 * a version and country that may be JSON null. Both read and write go through readAll, which turns
 * a missing or unparsable file into an empty map, so a write over a broken file starts again with
 * only its own entry. A write replaces the whole file by writing a sibling ".next" file and
 * renaming it over the original. All three public methods lock the instance, so one instance never
 * interleaves its own read-merge-write steps.
 */
package com.valsalia.android.ui.sites

import android.util.Log
import com.valsalia.core.coreJson
import com.valsalia.core.models.ResourceTarget
import java.io.File
import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The cached target lists in one JSON file, one object per server id. */
class CheckTargetsFile(private val file: File) : CheckTargetsCache {
    private val list = ListSerializer(ResourceTarget.serializer())

    @Synchronized
    override fun read(serverID: Long): CachedTargets? {
        // A missing server key, or an entry that is not a JSON object, gives null without any log
        // line.
        val entry = readAll()[serverID.toString()] as? JsonObject ?: return null
        return try {
            // A missing targets or fetched_at field returns null at once; any other bad shape,
            // such as a non-primitive field or an unparsable instant, throws and lands in the
            // catch below.
            val targets = coreJson.decodeFromJsonElement(list, entry["targets"] ?: return null)
            val fetchedAt = entry["fetched_at"]?.jsonPrimitive?.contentOrNull ?: return null
            CachedTargets(
                targets = targets,
                fetchedAt = Instant.parse(fetchedAt),
                version = entry["version"]?.jsonPrimitive?.contentOrNull,
                country = entry["country"]?.jsonPrimitive?.contentOrNull,
            )
        } catch (e: Exception) {
            // Only the failure's class is logged.
            Log.w(TAG, "sites open: the cached list did not read (${e.javaClass.simpleName}); none")
            null
        }
    }

    @Synchronized
    override fun write(serverID: Long, value: CachedTargets) {
        val entry = JsonObject(
            mapOf(
                "targets" to coreJson.encodeToJsonElement(list, value.targets),
                "fetched_at" to JsonPrimitive(value.fetchedAt.toString()),
                "version" to (value.version?.let { JsonPrimitive(it) } ?: JsonNull),
                "country" to (value.country?.let { JsonPrimitive(it) } ?: JsonNull),
            ),
        )
        // Merging onto the current map keeps other servers' entries, and an entry already stored
        // under the same id is replaced.
        val next = JsonObject(readAll() + (serverID.toString() to entry))
        try {
            // Write aside, then rename: a cut write leaves the old list in place.
            val staging = File(file.parentFile, "${file.name}.next")
            staging.writeText(next.toString())
            // renameTo reports failure by returning false, not by throwing, so the staging file is
            // removed here and the previous file stays as it was.
            if (!staging.renameTo(file)) {
                staging.delete()
                Log.w(TAG, "sites open: the target list could not be put in place")
            }
        } catch (e: Exception) {
            Log.w(TAG, "sites open: the target list could not be written (${e.javaClass.simpleName})")
        }
    }

    @Synchronized
    override fun clear() {
        // Deleting the single file erases every server's list at once, and a file that does not
        // exist is already clear.
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "sites open: the cached target list could not be deleted")
        }
    }

    private fun readAll(): Map<String, JsonElement> {
        if (!file.exists()) return emptyMap()
        return try {
            coreJson.parseToJsonElement(file.readText()).jsonObject
        } catch (e: Exception) {
            // An unreadable file counts as empty; the next write replaces it.
            Log.w(TAG, "sites open: the cached lists did not read (${e.javaClass.simpleName}); none")
            emptyMap()
        }
    }

    companion object {
        const val NAME = "check-targets.json"
        private const val TAG = "ValsaLiaUI"
    }
}
