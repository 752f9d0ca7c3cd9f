package com.valsalia.core.models

import com.valsalia.core.coreJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The outcome of asking the bridge to unlock the verification token.
 */
@Serializable(with = TokenUnlockResult.Serializer::class)
public data class TokenUnlockResult(
    val ok: Boolean,
    public val token: String = "",
    public val wrongPassword: Boolean = false,
    public val errorText: String = "",
    /**
     * The bridge did not answer. This is distinct from an ordinary `ok:false`
     * result such as a wrong password.
     */
    val bridgeWasSilent: Boolean = false,
) {
    /** Redacts the token in the string form. */
    override fun toString(): String =
        "TokenUnlockResult(ok=$ok, token=${token.redacted()}, wrongPassword=$wrongPassword, errorText=$errorText, bridgeWasSilent=$bridgeWasSilent)"

    /**
     * Wire-surface projection. It admits only the fields the bridge publishes
     * and omits [bridgeWasSilent], which is always false when decoded.
     */
    object Serializer : KSerializer<TokenUnlockResult> {
        /**
         * Sharing the Surface descriptor keeps the schema in line with the wire keys,
         * "wrong_password" and "error", not the Kotlin property names.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): TokenUnlockResult {
            val surface = unquoted("TokenUnlockResult") { decoder.decodeSerializableValue(Surface.serializer()) }
            // bridgeWasSilent never comes from the wire, so a decoded result is never the
            // silentBridge case.
            return TokenUnlockResult(
                ok = surface.ok ?: false,
                token = surface.token ?: "",
                wrongPassword = surface.wrongPassword ?: false,
                errorText = surface.errorText ?: "",
                bridgeWasSilent = false,
            )
        }

        /**
         * The token is written in full here; only toString redacts it.
         */
        override fun serialize(encoder: Encoder, value: TokenUnlockResult) {
            encoder.encodeSerializableValue(
                Surface.serializer(),
                Surface(
                    ok = value.ok,
                    token = value.token,
                    wrongPassword = value.wrongPassword,
                    errorText = value.errorText,
                ),
            )
        }

        /**
         * Every field is nullable and defaults to null, so a missing key decodes instead of
         * failing. deserialize then picks the neutral value.
         */
        @Serializable
        private data class Surface(
            val ok: Boolean? = null,
            val token: String? = null,
            @SerialName("wrong_password")
            val wrongPassword: Boolean? = null,
            @SerialName("error")
            val errorText: String? = null,
        )
    }

    /**
     * bridgeWasSilent is true only in this value and in results built directly in code.
     */
    public companion object {
        /**
         * Result for a bridge that does not answer; it must not be mistaken
         * for a wrong password.
         */
        public val silentBridge: TokenUnlockResult = TokenUnlockResult(
            ok = false,
            errorText = "the bridge did not answer",
            bridgeWasSilent = true,
        )

        /** Decodes the result. Every absent field falls back to its neutral value. */
        public fun decode(json: String): TokenUnlockResult =
            unquoted("TokenUnlockResult") { coreJson.decodeFromString(Serializer, json) }
    }
}
