package com.valsalia.core.models

import com.valsalia.core.client.CentralClientError
import com.valsalia.core.coreJson

/**
 * One event surfaced from the assistant stream: the model's token deltas ([Delta]) as it generates,
 * a [Prompt] reporting the exact prompt, and a final [Done] carrying the complete brief.
 */
sealed interface AssistantChunk {
    /** An incremental piece of the model's output, appended as it streams in. */
    data class Delta(val text: String) : AssistantChunk

    /** The exact prompt sent to the model, reported mid-stream so it can stay inspectable. */
    data class Prompt(val text: String) : AssistantChunk

    /** The finished, trimmed brief, with the exact prompt it came from. */
    data class Done(val brief: AssistantBrief) : AssistantChunk

    companion object {
        private const val DATA = "data:"

        /**
         * Parse one SSE `data:` line into a chunk, or null for lines to skip (blank lines, comments,
         * event names, and a `delta` event with no text). Throws [CentralClientError.Transport] when
         * the stream reports a generation error.
         */
        fun parse(line: String, text: String, prompt: String? = null): AssistantChunk? {
            // Event names and ":" comment lines never start with "data:".
            if (!line.startsWith(DATA)) return null
            // Only spaces and tabs are stripped around the payload.
            val json = line.substring(DATA.length).trim { it == ' ' || it == '\t' }
            if (json.isEmpty()) return null

            // Malformed JSON throws here.
            val event = coreJson.decodeFromString(AssistantEvent.serializer(), json)
            // An error outranks every other field, so the event throws even if it also carries
            // text or done.
            event.error?.takeIf { it.isNotEmpty() }?.let { throw CentralClientError.Transport(it) }
            // Checked before done and delta, so an event with a prompt yields only Prompt. Empty
            // strings count as absent.
            event.prompt?.takeIf { it.isNotEmpty() }?.let { return Prompt(it) }
            if (event.done == true) {
                // The text comes from the caller's accumulated deltas, not from this event, and is
                // trimmed.
                return Done(
                    AssistantBrief(
                        text = text.trim(),
                        model = event.model,
                        network = event.network,
                        prompt = prompt
                    )
                )
            }
            event.delta?.takeIf { it.isNotEmpty() }?.let { return Delta(it) }
            return null
        }
    }
}
