package com.valsalia.core.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * NodeCarry matrix row: a server with its per-step measurement results. `steps` is decoded
 * leniently (unknown keys are dropped, missing ones read as absent).
 */
@Serializable(with = NodeCarryRow.Serializer::class)
data class NodeCarryRow(
    val serverID: Long,
    val serverName: String,
    val isActive: Boolean,
    /** Per-step result keyed by step. */
    val steps: Map<NodeCarryStep, NodeCarryStepResult>,
    /** Measured time in milliseconds; null = not measured. */
    val measuredMs: Long? = null,
) {

    val id: Long get() = serverID

    /**
     * Null when the step is absent, including keys dropped as unknown on decode.
     */
    fun step(step: NodeCarryStep): NodeCarryStepResult? = steps[step]

    /**
     * True for a row with no steps, since all() on an empty collection is true.
     */
    val isSettled: Boolean
        get() = steps.values.all { it.isSettled }

    /** True while any step is still running. */
    val isMeasuring: Boolean
        get() = steps.values.any { it.state == NodeCarryState.Running }

    /** Sum of bytes received across all steps. */
    val bytesReceived: Long
        get() = steps.values.sumOf { it.bytes ?: 0L }

    /**
     * On-wire shape: steps travel as an object keyed by each step's raw value.
     * Unknown keys are dropped on decode.
     */
    internal object Serializer : KSerializer<NodeCarryRow> {
        @Serializable
        private data class Surface(
            val serverID: Long,
            val serverName: String,
            val isActive: Boolean,
            val steps: Map<String, NodeCarryStepResult>? = null,
            val measuredMs: Long? = null,
        )

        /**
         * Reusing Surface's descriptor keeps the declared shape the same as what deserialize and
         * serialize read and write.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor

        override fun deserialize(decoder: Decoder): NodeCarryRow {
            // A missing steps field decodes as null and becomes an empty map below.
            val s = decoder.decodeSerializableValue(Surface.serializer())
            val decoded = buildMap {
                (s.steps ?: emptyMap()).forEach { (raw, result) ->
                    val step = NodeCarryStep(raw) ?: return@forEach // unknown key — drop
                    put(step, result)
                }
            }
            return NodeCarryRow(s.serverID, s.serverName, s.isActive, decoded, s.measuredMs)
        }

        override fun serialize(encoder: Encoder, value: NodeCarryRow) {
            // Steps are always written as an object, even when empty, so a row decoded without
            // steps re-encodes with an empty one.
            val surface = Surface(
                serverID = value.serverID,
                serverName = value.serverName,
                isActive = value.isActive,
                steps = value.steps.entries.associate { (step, result) -> step.rawValue to result },
                measuredMs = value.measuredMs,
            )
            encoder.encodeSerializableValue(Surface.serializer(), surface)
        }
    }
}
