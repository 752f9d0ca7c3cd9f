package com.valsalia.core.client

import com.valsalia.core.coreJson
import kotlinx.serialization.Serializable

/**
 * The JSON error body of a failed API call: `{"error":{"code","message"}}`, with a
 * machine-readable `code` and a prose `message`.
 */
@Serializable
public data class APIErrorEnvelope(
    public val error: Body,
) {
    @Serializable
    public data class Body(
        /** The machine-readable error code; see [APIErrorCode]. */
        public val code: String,
        /** Human-readable error text. */
        public val message: String,
    )

    /** The typed counterpart of [Body.code], or `null` when it is not a known [APIErrorCode]. */
    public val knownCode: APIErrorCode? get() = APIErrorCode.fromRawValue(error.code)

    public companion object {
        /**
         * Parses an error body, or returns `null` when the bytes are empty, are not the
         * `{"error":{"code","message"}}` shape, or carry an empty `code`.
         */
        public fun parse(data: ByteArray): APIErrorEnvelope? {
            if (data.isEmpty()) return null
            val envelope =
                try {
                    // SerializationException extends IllegalArgumentException, so malformed JSON
                    // or missing fields become null. Other exceptions still propagate.
                    coreJson.decodeFromString<APIErrorEnvelope>(data.decodeToString())
                } catch (_: IllegalArgumentException) {
                    null
                }
            // An unknown but non-empty code still yields an envelope, with knownCode null.
            // {"error":{"code":"","message":"x"}} yields null.
            return if (envelope == null || envelope.error.code.isEmpty()) {
                null
            } else {
                envelope
            }
        }
    }
}
