/*
 * Represents the outcome of connecting to a home node and converts it to and from JSON. Decoding
 * reads a private Surface shape whose fields are all optional, gives each missing value the same
 * default the constructor uses, and turns the raw stage element into a HomeStage through stageOf.
 * Encoding writes the same shape back, with the stage as its raw value. The failure property
 * classifies a result from ok, pending and stage alone. toString passes endpoints, tunnel
 * addresses and error text through masking helpers before printing.
 */
package com.valsalia.core.models

import com.valsalia.core.coreJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The result of a home connect. The stage travels over the wire as its raw value and is mapped
 * back to [HomeStage] on decode.
 */
@Serializable(with = HomeConnectResult.Serializer::class)
data class HomeConnectResult(
    val ok: Boolean,
    val handle: Int = -1,
    val endpoint: String = "",
    val nodeTunnelIP: String = "",
    val localTunnelIP: String = "",
    val handshakeAt: Long = 0,
    val routes: List<String> = emptyList(),
    val addressMoved: Boolean = false,
    val pending: Boolean = false,
    val stage: HomeStage? = null,
    val errorText: String = "",
) {
    /**
     * The user-visible outcome derived from the typed fields, never from message text; null when
     * the connect succeeded.
     */
    val failure: HomeFailure?
        get() = when {
            // ok is checked before every other field, so a successful result reports no failure
            // even when pending or stage is also set.
            ok -> null
            // pending is tested before stage, so pending=true with stage Knock gives
            // WaitingForApproval rather than PunchFailed.
            pending -> HomeFailure.WaitingForApproval
            else -> when (stage) {
                // The when lists every HomeStage entry plus null, so adding a stage stops this
                // from compiling until the new stage is classified. The addressMoved flag is never
                // read here; only the Address stage yields AddressMoved.
                HomeStage.Locked -> HomeFailure.Locked
                HomeStage.Simulator -> HomeFailure.Simulator
                HomeStage.Approval -> HomeFailure.WaitingForApproval
                // Knock, Stun and Handshake all map to PunchFailed, while Note, Mailbox and
                // Announce all map to Unreachable.
                HomeStage.Knock -> HomeFailure.PunchFailed
                HomeStage.Address -> HomeFailure.AddressMoved
                HomeStage.Note, HomeStage.Mailbox, HomeStage.Announce -> HomeFailure.Unreachable
                HomeStage.Stun, HomeStage.Handshake -> HomeFailure.PunchFailed
                HomeStage.Relay -> HomeFailure.RelayFailed
                // Stages on this machine's side, or no stage at all.
                HomeStage.Params, HomeStage.Token, HomeStage.Key, HomeStage.Session,
                HomeStage.Device, HomeStage.Socket, HomeStage.Connect, null -> HomeFailure.Local
            }
        }

    object Serializer : KSerializer<HomeConnectResult> {
        /**
         * Reusing the Surface descriptor makes the schema carry the snake_case wire names and
         * nullable fields rather than this class's own property names and types.
         */
        override val descriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): HomeConnectResult {
            val surface = unquoted("HomeConnectResult") { decoder.decodeSerializableValue(Surface.serializer()) }
            // Each absent or null field takes the constructor default. For example, JSON with no
            // handle decodes to handle = -1, and JSON with no error decodes to an empty errorText.
            return HomeConnectResult(
                ok = surface.ok ?: false,
                handle = surface.handle ?: -1,
                endpoint = surface.endpoint ?: "",
                nodeTunnelIP = surface.nodeTunnelIP ?: "",
                localTunnelIP = surface.localTunnelIP ?: "",
                handshakeAt = surface.handshakeAt ?: 0,
                routes = surface.routes ?: emptyList(),
                addressMoved = surface.addressMoved ?: false,
                pending = surface.pending ?: false,
                stage = stageOf(surface.stage),
                errorText = surface.errorText ?: "",
            )
        }

        /**
         * Each value is copied into Surface unchanged except the stage. A null stage stays null,
         * and any other stage is emitted as a JSON primitive of its rawValue, which deserialize
         * later hands back to stageOf.
         */
        override fun serialize(encoder: Encoder, value: HomeConnectResult) = encoder.encodeSerializableValue(
            Surface.serializer(),
            Surface(
                ok = value.ok,
                handle = value.handle,
                endpoint = value.endpoint,
                nodeTunnelIP = value.nodeTunnelIP,
                localTunnelIP = value.localTunnelIP,
                handshakeAt = value.handshakeAt,
                routes = value.routes,
                addressMoved = value.addressMoved,
                pending = value.pending,
                stage = value.stage?.let { JsonPrimitive(it.rawValue) },
                errorText = value.errorText,
            ),
        )

        /**
         * The wire shape: every field is optional, and the stage arrives as the ABI's raw value.
         */
        @Serializable
        private data class Surface(
            val ok: Boolean? = null,
            val handle: Int? = null,
            val endpoint: String? = null,
            @SerialName("node_tunnel_ip") val nodeTunnelIP: String? = null,
            @SerialName("local_tunnel_ip") val localTunnelIP: String? = null,
            @SerialName("handshake_at") val handshakeAt: Long? = null,
            val routes: List<String>? = null,
            @SerialName("address_moved") val addressMoved: Boolean? = null,
            val pending: Boolean? = null,
            val stage: JsonElement? = null,
            @SerialName("error") val errorText: String? = null,
        )
    }

    companion object {
        /**
         * Parses a JSON string with the shared coreJson configuration and this Serializer, inside
         * the same unquoted wrapper that deserialize uses.
         */
        fun decode(json: String): HomeConnectResult =
            unquoted("HomeConnectResult") { coreJson.decodeFromString(Serializer, json) }
    }

    /** Endpoints and tunnel addresses are redacted from diagnostics. */
    override fun toString(): String = "HomeConnectResult(ok=$ok, handle=$handle, endpoint=${hidden(endpoint)}, " +
        "nodeTunnelIP=${hidden(nodeTunnelIP)}, localTunnelIP=${hidden(localTunnelIP)}, " +
        "handshakeAt=$handshakeAt, routes=${routes.size}, addressMoved=$addressMoved, " +
        "pending=$pending, stage=$stage, errorText=${withoutAddresses(errorText)})"
}
