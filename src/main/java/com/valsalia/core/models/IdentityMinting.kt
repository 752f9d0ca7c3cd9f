package com.valsalia.core.models

import com.valsalia.core.coreJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * `IdentityMinting` — the result of minting an identity. [toString] redacts the identity and the
 * WireGuard public key. (De)serialization is hand-written and works with Json only.
 *
 * [silentBridge] is not an `ok=false` carrying an error phrase alone: it sets [bridgeWasSilent], so a
 * bridge that stopped answering can be told apart from a decoded denial.
 *
 * Wire shape: `{"ok": …, "identity": …, "wg_pub": …, "error": …}`.
 */
@Serializable(with = IdentityMinting.Serializer::class)
class IdentityMinting(
    val ok: Boolean,
    /** The minted identity as UTF-8 JSON bytes (wire `identity`), or null. */
    val identity: ByteArray? = null,
    /** The WireGuard public key (empty when absent). */
    val wgPub: String = "",
    /** The error phrase; empty when absent. */
    val errorText: String = "",
    /** True when the bridge did not answer — distinguishable from a decoded `ok=false`. */
    val bridgeWasSilent: Boolean = false,
) {
    /**
     * Arrays compare by content, so two mintings with equal identity bytes are equal; two null
     * identities also match.
     */
    override fun equals(other: Any?): Boolean =
        other is IdentityMinting &&
            ok == other.ok &&
            identity.contentEquals(other.identity) &&
            wgPub == other.wgPub &&
            errorText == other.errorText &&
            bridgeWasSilent == other.bridgeWasSilent

    /**
     * Must stay in step with equals: identity hashes by content, and a null identity hashes to 0.
     */
    override fun hashCode(): Int {
        var result = ok.hashCode()
        result = 31 * result + identity.contentHashCode()
        result = 31 * result + wgPub.hashCode()
        result = 31 * result + errorText.hashCode()
        result = 31 * result + bridgeWasSilent.hashCode()
        return result
    }

    /**
     * Only identity and wgPub are redacted; errorText is printed as is.
     */
    override fun toString(): String =
        "IdentityMinting(ok=$ok, identity=${redacted(identity)}, wgPub=${redacted(wgPub)}, " +
            "errorText=$errorText, bridgeWasSilent=$bridgeWasSilent)"

    companion object {
        /** The value for a bridge that never answered — distinct from any [decode]d result. */
        val silentBridge: IdentityMinting =
            IdentityMinting(
                ok = false,
                identity = null,
                wgPub = "",
                errorText = "the bridge did not answer",
                bridgeWasSilent = true,
            )

        /** Decode the bridge's JSON envelope. */
        fun decode(json: String): IdentityMinting =
            unquoted("IdentityMinting") {
                coreJson.decodeFromString(Serializer, json)
            }
    }

    internal object Serializer : KSerializer<IdentityMinting> {
        /**
         * The descriptor is borrowed from Surface so the schema names the wire fields, even though
         * values travel as raw JSON elements.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): IdentityMinting {
            val jsonDecoder = decoder as? JsonDecoder
                ?: throw SerializationException("IdentityMinting can only be decoded from Json")
            // The element is read once and kept, so the identity subtree can be re-encoded after
            // Surface has checked the field types.
            val (element, surface) = unquoted("IdentityMinting") {
                val el = jsonDecoder.decodeJsonElement()
                val decoded = jsonDecoder.json.decodeFromJsonElement(Surface.serializer(), el)
                el to decoded
            }
            // Re-serialize the identity subtree on-device: the bytes are the identity's own UTF-8 JSON.
            // An absent identity stays null.
            val jsonEl = element as? JsonObject
            val identityJson = jsonEl?.get("identity")?.takeIf { it !is JsonNull }
            return IdentityMinting(
                ok = surface.ok ?: false,
                identity = identityJson?.let { coreJson.encodeToString(JsonElement.serializer(), it).toByteArray(Charsets.UTF_8) },
                wgPub = surface.wgPub ?: "",
                errorText = surface.errorText ?: "",
                bridgeWasSilent = false,
            )
        }

        override fun serialize(encoder: Encoder, value: IdentityMinting) {
            val jsonEncoder = encoder as? JsonEncoder
                ?: throw SerializationException("IdentityMinting can only be encoded to Json")
            jsonEncoder.encodeJsonElement(
                buildJsonObject {
                    put("ok", JsonPrimitive(value.ok))
                    // A null identity leaves the key out; a present one is embedded as a JSON
                    // value, not a string.
                    value.identity?.let {
                        // The bytes must be valid UTF-8 text holding valid JSON, or encoding fails
                        // here.
                        put("identity", unquoted("IdentityMinting.identity") { coreJson.parseToJsonElement(strictUtf8(it)) })
                    }
                    // wg_pub and error are always written, even when empty.
                    put("wg_pub", JsonPrimitive(value.wgPub))
                    put("error", JsonPrimitive(value.errorText))
                },
            )
        }

        /**
         * Every field is nullable with a default, so a missing key decodes to null instead of
         * failing.
         */
        @Serializable
        private data class Surface(
            val ok: Boolean? = null,
            val identity: JsonElement? = null,
            @SerialName("wg_pub") val wgPub: String? = null,
            @SerialName("error") val errorText: String? = null,
        )
    }
}
