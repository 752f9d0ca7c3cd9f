package com.valsalia.core.client

import com.valsalia.core.coreJson
import com.valsalia.core.engines.ProbeCredential
import com.valsalia.core.models.Server
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Turns a node's VLESS write into a running door: hands the native bridge the node's parameters and
 * gets back the loopback port the door is listening on.
 *
 * The params JSON is written from [Server], with the interface index and the credential added; the
 * native return is read here into an [Opened] or a word, and nothing else.
 */
class VLESSDoorBridge(
    private val natives: Natives,
    private val credential: () -> ProbeCredential,
    private val note: (String) -> Unit = {},
) {

    /** The loopback a door listens on, and the native handle that closes it. */
    data class Opened(val port: Int, val handle: Long)

    // Every failure returns null with one note, and none of them throws to the caller.
    fun open(node: Server, ifIndex: Int): Opened? {
        val params = params(node, ifIndex) ?: run {
            note("door on node ${node.id}: its params could not be written")
            return null
        }
        val returned = try {
            natives.start(params)
        } catch (e: LinkageError) {
            note("door on node ${node.id}: the bridge could not be called (${e.javaClass.simpleName})")
            return null
        } catch (e: RuntimeException) {
            note("door on node ${node.id}: the bridge could not be called (${e.javaClass.simpleName})")
            return null
        }
        val opened = read(returned)
        if (opened == null) note("door on node ${node.id}: ${failureWord(returned)}")
        return opened
    }

    // Failures here are only noted, so close never throws.
    fun close(handle: Long) {
        try {
            natives.stop(handle)
        } catch (e: LinkageError) {
            note("door: a close could not reach the bridge (${e.javaClass.simpleName})")
        } catch (e: RuntimeException) {
            note("door: a close could not reach the bridge (${e.javaClass.simpleName})")
        }
    }

    /**
     * The write as the bridge expects it: the node's own service fields, with the interface and the
     * credential beside them. The fields are [Server]'s; nothing is renamed to fit.
     */
    internal fun params(node: Server, ifIndex: Int): String? {
        val fields = try {
            // A node that does not encode as an object gives null, the same as a serialization
            // failure.
            coreJson.encodeToJsonElement(Server.serializer(), node) as? JsonObject
        } catch (e: SerializationException) {
            null
        } ?: return null
        // The three keys below overwrite any Server field of the same name.
        val out = fields.toMutableMap()
        // Read at each write, so a sign-in after the bridge was made is seen.
        val credential = credential()
        out["if_index"] = JsonPrimitive(ifIndex)
        out["my_proxy_uuid"] = JsonPrimitive(credential.proxyUUID)
        out["my_tunnel_ip"] = JsonPrimitive(credential.tunnelIP)
        return JsonObject(out).toString()
    }

    private companion object {
        /** The door's loopback and its handle, or nothing, read once so they are taken together or not at all. */
        fun read(answer: String?): Opened? {
            if (answer.isNullOrEmpty()) return null
            // kotlinx throws IllegalArgumentException both for malformed text and for a top level
            // that is not an object.
            val envelope = try {
                coreJson.parseToJsonElement(answer).jsonObject
            } catch (e: IllegalArgumentException) {
                return null
            }
            // A quoted number is refused: {"port":8080} gives 8080, while {"port":"8080"} and
            // {"port":80.5} give null.
            val port = (envelope["port"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
            val handle = (envelope["handle"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
            if (port == null || handle == null) return null
            // A port outside the TCP range, or a handle that is not positive, is not a door.
            if (port <= 0L || port > 65535L || handle <= 0L) return null
            // The range check above makes toInt exact.
            return Opened(port = port.toInt(), handle = handle)
        }

        fun failureWord(answer: String?): String {
            if (answer.isNullOrEmpty()) return "no answer"
            val refused = try {
                // Any non-empty err counts as refused; a readable envelope without err still reads
                // as unreadable.
                val word = (coreJson.parseToJsonElement(answer).jsonObject["err"] as? JsonPrimitive)?.content
                !word.isNullOrEmpty()
            } catch (e: IllegalArgumentException) {
                false
            }
            return if (refused) "refused" else "an answer it could not read"
        }
    }

    /** The native calls that start and stop a door. */
    interface Natives {
        /** Returns the JSON envelope the bridge wrote: a port and a handle, or an error word. */
        fun start(params: String): String?

        fun stop(handle: Long)
    }
}
