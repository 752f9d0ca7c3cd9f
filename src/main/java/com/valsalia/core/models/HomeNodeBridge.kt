package com.valsalia.core.models

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Decodes [bytes] as UTF-8, throwing on malformed input instead of replacing it. */
internal fun strictUtf8(bytes: ByteArray): String =
    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()

/** Stands in for a secret value; an empty one stays empty so its absence still shows. */
internal fun hidden(value: String): String = if (value.isEmpty()) "" else "<redacted>"

/** Runs [block], turning a decoding failure into one that names only [what], never the input. */
fun <T> unquoted(what: String, block: () -> T): T =
    try {
        block()
    } catch (e: CharacterCodingException) {
        // CharacterCodingException is not an IllegalArgumentException, so the strict UTF-8
        // decoder's failure needs its own catch.
        throw unquotedFailure(what)
    } catch (e: IllegalArgumentException) {
        // SerializationException is an IllegalArgumentException too; its message may quote the input.
        throw unquotedFailure(what)
    }

/**
 * Only [what] varies, and the caught exception is not attached as a cause, since its message may
 * quote the input.
 */
fun unquotedFailure(what: String): SerializationException =
    SerializationException("$what did not decode; the document is not repeated here, it may hold a secret")

private val addressPattern =
    Regex("""\[[0-9A-Fa-f:.]+](?::\d{1,5})?|(?<![\d.])(?:\d{1,3}\.){3}\d{1,3}(?::\d{1,5})?(?!\.?\d)""")

/** Replaces IPv4 and bracketed IPv6 addresses, with any port, by a placeholder. */
fun withoutAddresses(text: String): String = text.replace(addressPattern, "<address>")

/** The stage named by a JSON string, or null for anything else. */
internal fun stageOf(element: JsonElement?): HomeStage? =
    (element as? JsonPrimitive)?.takeIf { it.isString }?.let { HomeStage(it.content) }
