/*
 * Models the outcome of a reach attempt and converts it between wire JSON and a typed Kotlin
 * value. JSON goes through the nested Serializer, which first decodes a Surface where every field
 * is nullable and then fills in defaults, so absent keys never stop decoding. decode runs that
 * path inside unquoted, labelled with the type's name. After decoding, failure maps the stage tag
 * onto HomeFailure, and toString passes the tunnel IPs, endpoint and error text through helper
 * functions instead of printing them raw.
 */
package com.valsalia.core.models

import com.valsalia.core.coreJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The outcome of a full reach attempt. On success it carries the materialized link
 * (session, node/local tunnel IPs); on failure [errorText] explains why.
 *
 * On the wire [errorText] is `"error"`; missing fields fall back to their defaults.
 */
@Serializable(with = HomeResolveResult.Serializer::class)
data class HomeResolveResult(
    val ok: Boolean,
    val session: String = "",
    val nodeTunnelIP: String = "",
    val localTunnelIP: String = "",
    val endpoint: String = "",
    val exit: Boolean = false,
    val awg: Boolean = false,
    val noteAgeSeconds: Long = 0,
    val pending: Boolean = false,
    val direct: Boolean = false,
    val stage: HomeStage? = null,   // typed resolve-stage tag, parsed by stageOf
    val errorText: String = "",
) {
    /**
     * This value translated into the typed [HomeFailure] taxonomy. null on success.
     */
    val failure: HomeFailure?
        get() {
            // Success returns early, so any stage left on an ok result is ignored.
            if (ok) return null
            // Stages not listed below, and a null stage, fall to Unreachable. For example,
            // ok=false with stage=Token gives Local, while ok=false with no stage gives
            // Unreachable.
            return when (stage) {
                HomeStage.Locked -> HomeFailure.Locked
                HomeStage.Simulator -> HomeFailure.Simulator
                HomeStage.Approval -> HomeFailure.WaitingForApproval
                HomeStage.Knock -> HomeFailure.PunchFailed
                HomeStage.Note, HomeStage.Mailbox -> HomeFailure.Unreachable
                HomeStage.Params, HomeStage.Token, HomeStage.Key, HomeStage.Address -> HomeFailure.Local
                else -> HomeFailure.Unreachable
            }
        }

    /**
     * Replaces the data-class toString so the address-bearing fields go through hidden and
     * withoutAddresses, while session, the flags and stage print as they are.
     */
    override fun toString(): String =
        "HomeResolveResult(ok=$ok, session=$session, " +
            "nodeTunnelIP=${hidden(nodeTunnelIP)}, localTunnelIP=${hidden(localTunnelIP)}, " +
            "endpoint=${hidden(endpoint)}, exit=$exit, awg=$awg, noteAgeSeconds=$noteAgeSeconds, " +
            "pending=$pending, direct=$direct, stage=$stage, errorText=${withoutAddresses(errorText)})"

    companion object {
        /**
         * Decodes with the shared coreJson instance, which uses Serializer below because of the
         * class annotation.
         */
        fun decode(json: String): HomeResolveResult =
            unquoted("HomeResolveResult") { coreJson.decodeFromString<HomeResolveResult>(json) }
    }

    /** Serializes [HomeResolveResult] through a lenient wire surface; stage stays raw until [stageOf]. */
    internal object Serializer : KSerializer<HomeResolveResult> {
        /**
         * Every field is nullable with a null default, so a missing key or an explicit null
         * decodes without error. stage stays a raw JsonElement so any JSON shape is accepted here
         * and left for stageOf to interpret.
         */
        @Serializable
        private data class Surface(
            val ok: Boolean? = null,
            val session: String? = null,
            @SerialName("node_tunnel_ip") val nodeTunnelIP: String? = null,
            @SerialName("local_tunnel_ip") val localTunnelIP: String? = null,
            val endpoint: String? = null,
            val exit: Boolean? = null,
            val awg: Boolean? = null,
            @SerialName("note_age_seconds") val noteAgeSeconds: Long? = null,
            val pending: Boolean? = null,
            val direct: Boolean? = null,
            val stage: JsonElement? = null,
            @SerialName("error") val errorText: String? = null,
        )

        /**
         * Reusing Surface's descriptor makes its snake_case SerialName keys the wire schema for
         * both reading and writing.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): HomeResolveResult {
            // The Surface decode runs inside unquoted under the same type label that decode uses.
            val surface = unquoted("HomeResolveResult") { decoder.decodeSerializableValue(Surface.serializer()) }
            // The null fills match the constructor defaults. A payload without "ok" decodes as a
            // failure: {"session":"s"} yields ok=false, session="s" and every other field empty,
            // zero or false.
            return HomeResolveResult(
                ok = surface.ok ?: false,
                session = surface.session ?: "",
                nodeTunnelIP = surface.nodeTunnelIP ?: "",
                localTunnelIP = surface.localTunnelIP ?: "",
                endpoint = surface.endpoint ?: "",
                exit = surface.exit ?: false,
                awg = surface.awg ?: false,
                noteAgeSeconds = surface.noteAgeSeconds ?: 0,
                pending = surface.pending ?: false,
                direct = surface.direct ?: false,
                stage = stageOf(surface.stage),
                errorText = surface.errorText ?: "",
            )
        }

        override fun serialize(encoder: Encoder, value: HomeResolveResult) {
            // Writes every field from the value. stage is emitted as a JSON primitive of its
            // rawValue, or left null when the value has no stage.
            encoder.encodeSerializableValue(
                Surface.serializer(),
                Surface(
                    ok = value.ok,
                    session = value.session,
                    nodeTunnelIP = value.nodeTunnelIP,
                    localTunnelIP = value.localTunnelIP,
                    endpoint = value.endpoint,
                    exit = value.exit,
                    awg = value.awg,
                    noteAgeSeconds = value.noteAgeSeconds,
                    pending = value.pending,
                    direct = value.direct,
                    stage = value.stage?.let { JsonPrimitive(it.rawValue) },
                    errorText = value.errorText,
                ),
            )
        }
    }
}
