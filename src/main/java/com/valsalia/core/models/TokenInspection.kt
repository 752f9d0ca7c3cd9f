package com.valsalia.core.models

import com.valsalia.core.coreJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The bridge's answer to a `token.inspect` op.
 *
 * The wire reply carries the token fields **inline**. On the wire:
 * `{"ok": true, "locked": false, "node_pub": "…"}` or
 * `{"ok": false, "error": "…"}`.
 *
 * **`locked`** refines the old malformed/not malformed line: a token can
 * fail to parse for two different reasons — "can't read that" and
 * "your identity is asleep" are not the same sentence.
 *
 * **`bridgeWasSilent`** marks a missing reply from the bridge, so every
 * caller has one type to handle (see [silentBridge]). It is never
 * decoded from the wire.
 */
@Serializable(with = TokenInspection.Serializer::class)
data class TokenInspection(
    val ok: Boolean,
    val locked: Boolean = false,
    /** Empty when [bridgeWasSilent] is set. */
    val nodePub: String = "",
    /** Empty on success and on the silent case. */
    val errorText: String = "",
    val bridgeWasSilent: Boolean = false,
) {
    /**
     * [nodePub] is another node's identity handle — redact it from any
     * value that can reach a log line.
     */
    override fun toString(): String =
        "TokenInspection(ok=$ok, locked=$locked, nodePub=${nodePub.redacted()}, " +
            "errorText=$errorText, bridgeWasSilent=$bridgeWasSilent)"

    companion object {
        /**
         * No reply from the bridge at all.
         */
        val silentBridge: TokenInspection = TokenInspection(
            ok = false,
            errorText = "the bridge did not answer",
            bridgeWasSilent = true,
        )

        /**
         * Decode a wire response.
         */
        fun decode(json: String): TokenInspection = unquoted("TokenInspection") {
            coreJson.decodeFromString(Serializer, json)
        }
    }

    /**
     * Decodes only the bridge reply surface — exactly the fields of
     * [Surface]. `bridgeWasSilent` in particular is decodable from
     * nothing and always comes out `false`.
     */
    object Serializer : KSerializer<TokenInspection> {
        /**
         * Every field is nullable with a null default, so a reply missing any key still decodes
         * instead of throwing. The fallbacks are applied in deserialize.
         */
        @Serializable
        private data class Surface(
            val ok: Boolean? = null,
            val locked: Boolean? = null,
            @SerialName("node_pub") val nodePub: String? = null,
            @SerialName("error") val errorText: String? = null,
        )

        /**
         * Sharing Surface's descriptor keeps the wire names node_pub and error the same in both
         * directions.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): TokenInspection {
            val surface = unquoted("TokenInspection") {
                decoder.decodeSerializableValue(Surface.serializer())
            }
            // bridgeWasSilent is not passed, so it always keeps its default false. A reply without
            // "ok" counts as a failure: {"locked": true} decodes to ok=false, locked=true, with
            // empty nodePub and errorText.
            return TokenInspection(
                ok = surface.ok ?: false,
                locked = surface.locked ?: false,
                nodePub = surface.nodePub.orEmpty(),
                errorText = surface.errorText.orEmpty(),
            )
        }

        /**
         * Encoding drops bridgeWasSilent. Encoding silentBridge and decoding it back gives
         * ok=false with errorText "the bridge did not answer", but bridgeWasSilent=false.
         */
        override fun serialize(encoder: Encoder, value: TokenInspection) {
            encoder.encodeSerializableValue(
                Surface.serializer(),
                Surface(value.ok, value.locked, value.nodePub, value.errorText),
            )
        }
    }
}
