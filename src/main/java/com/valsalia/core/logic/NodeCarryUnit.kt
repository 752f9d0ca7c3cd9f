package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult

import java.time.Instant

/**
 * One settled step result for one server.
 */
data class NodeCarryUnit(
    val serverID: Long,
    val serverName: String,
    val step: NodeCarryStep,
    val result: NodeCarryStepResult,
    val settledAt: Instant,
)
