package com.valsalia.core.models

import com.valsalia.core.coreJson
import com.valsalia.core.logic.HomeNodeStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The node's status as the core reports it. */
data class HomeNodeStatusAnswer(
    val ok: Boolean = false,
    val state: String = "",
    /** When the status was sent, in milliseconds; zero when the core sent none. */
    val sentAtMS: Long = 0,
    val errorText: String = "",
) {
    companion object {
        /** Decodes the core's JSON; missing fields take their defaults. */
        fun decode(json: String): HomeNodeStatusAnswer = unquoted("HomeNodeStatusAnswer") {
            // Surface keeps every field nullable, so a field that is absent and one sent as null
            // both fall back to the defaults below.
            val surface = coreJson.decodeFromString(Surface.serializer(), json)
            HomeNodeStatusAnswer(
                ok = surface.ok ?: false,
                state = surface.state ?: "",
                sentAtMS = surface.sentAtMS ?: 0,
                errorText = surface.errorText ?: "",
            )
        }
    }

    /**
     * Wire names such as sent_at_ms live only here, so the public class carries no serialization
     * annotations.
     */
    @Serializable
    private data class Surface(
        val ok: Boolean? = null,
        val state: String? = null,
        @SerialName("sent_at_ms") val sentAtMS: Long? = null,
        @SerialName("error") val errorText: String? = null,
    )

    /**
     * Recomputed on every read from state and sentAtMS.
     */
    val status: HomeNodeStatus
        get() = HomeNodeStatus.from(state, sentAtMS)

    /** Masks addresses in [errorText] so the string can be logged. */
    override fun toString(): String =
        "HomeNodeStatusAnswer(ok=$ok, state=$state, sentAtMS=$sentAtMS, errorText=${withoutAddresses(errorText)})"
}
