package com.valsalia.core.engines

import com.valsalia.core.logic.CarryMemoryGate
import com.valsalia.core.logic.CarrySweepOutcome
import com.valsalia.core.logic.NodeCarryUnit
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import java.util.UUID

/**
 * One driven run of the carry sweep. It drives the engine, keeps the frame
 * gate closed against late frames, and classifies the outcome.
 */
class CarrySweepRun(
    private val engine: NodeCarryEngine,
    val sweepID: String = UUID.randomUUID().toString().uppercase(),
    private val gate: CarryMemoryGate = CarryMemoryGate(),
) {
    /** The folded outcome of one run. */
    data class Finish(
        val sweep: NodeCarrySweep,
        val outcome: CarrySweepOutcome,
        val closing: CarryMemoryGate.Closing,
        /** How many units the gate reported as dropped as nap when the run closed. */
        val droppedAsNap: Int,
    )

    /** Closing flips exactly once — two frames can race to be last. */
    private var closed = false
    /**
     * Serialises the closed flag and every gate call.
     */
    private val lock = Any()

    /**
     * Drive the sweep to its end. [onPicture] fires once per partial picture
     * that arrives before the run closes; the caller re-renders from it.
     * [only] is handed to the outcome classification together with the final sweep.
     */
    suspend fun run(
        servers: List<Server>,
        activeServerID: Long?,
        dialling: NodeDialWatch,
        reason: String,
        only: Long? = null,
        onPicture: (NodeCarrySweep, List<NodeCarryUnit>) -> Unit,
    ): Finish {
        // Registered before the sweep starts, so the earliest partial pictures are not missed.
        engine.onProgress = { partial ->
            synchronized(lock) {
                // A frame arriving after the run closed is ignored, so onPicture never fires once
                // the final sweep is taken.
                if (closed) return@synchronized
                // The gate admits the partial picture before it is handed on.
                onPicture(partial, gate.admit(partial))
            }
        }
        val final = engine.sweep(servers, activeServerID, dialling, reason)
        // Closing and the dropped-count read share the lock with the progress handler, so no
        // partial can be admitted between the flip and the count.
        val (closing, dropped) = synchronized(lock) {
            closed = true
            gate.closing(final) to gate.droppedAsNap
        }
        return Finish(final, CarrySweepOutcome.classify(only, final), closing, dropped)
    }
}
