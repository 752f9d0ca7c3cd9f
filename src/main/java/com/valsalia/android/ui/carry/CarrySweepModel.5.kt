package com.valsalia.android.ui.carry

import com.valsalia.android.central.NetworkReading
import com.valsalia.core.logic.CarryResume
import com.valsalia.core.logic.NodeCarryUnit
import com.valsalia.core.logic.NodeCarryVerdict
import com.valsalia.core.logic.NodeSweepPolicy
import com.valsalia.core.models.NodeCarrySweep
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CarrySweepModel(
    private val scope: CoroutineScope,
    private val network: NetworkReading,
    private val log: (String) -> Unit,
    private val now: () -> Instant,
    private val io: CoroutineDispatcher,
    private val writes: CoroutineScope,
) {

    private var lastSweepStamp: NodeSweepPolicy.Last? = null

    private var nodeCarryGeneration: Int = 0

    private var carryMemoryEpoch: Long = 0

    // Server ids of rows already narrated as settled.
    private var carryRowsAnnounced: HashSet<Long> = HashSet<Long>()

    // The table of the run in flight.
    private var carryRunTable: NodeCarrySweep? = null

    private var carryPassTable: NodeCarrySweep? = null

    /** The identity of the network this device is on. */
    private fun identity(): String = network.identity()

    /** Narrate one screen-level carry fact. */
    private fun line(line: String) {
        log(line)
    }

    /** Land the table when it actually belongs to the generation still being asked about. */
    private fun applySweepTable(generation: Int, table: NodeCarrySweep) {
        if (nodeCarryGeneration == generation) setNodeCarrySweep(table)
    }

    /** Land a partial picture on the writes scope. */
    private fun launchPictureWrite(pass: Pass, partial: NodeCarrySweep, units: List<NodeCarryUnit>) {
        writes.launch { partialLanded(pass, partial, units) }
    }

    fun partialLanded(pass: Pass, partial: NodeCarrySweep, units: List<NodeCarryUnit>) {
        pass.remembered += keepCarryUnits(units, partial, pass)

        // Units are kept above even for a stale pass. A stale pass returns here, so it changes no
        // screen state, persists nothing and narrates nothing.
        if (nodeCarryGeneration != pass.generation) return

        // Once the screen stream is finished, nothing more is offered, but persisting and
        // narration below still run.
        if (!pass.toScreen.isFinished()) {
            carryRunTable = partial
            if (pass.wholeFleet) {
                carryPassTable = partial
                lastSweepStamp = NodeSweepPolicy.Last(partial.startedAt, partial.asn)
            } else {
                // A partial pass merges onto the existing table and leaves lastSweepStamp as it
                // was.
                carryPassTable = carryPassTable?.writing(partial) ?: partial
            }
            carryPassTable?.let { pass.toScreen.offer(it) }
        }

        // What was asked, taken from the rows that just landed.
        partial.asn?.let { asn ->
            val asked = partial.rows.filter { CarryResume.wasAsked(it) && it.serverID !in carryRowsAnnounced }
                .map { it.serverID }
            if (asked.isNotEmpty()) {
                // Epoch and time are read now, so the write records the moment of landing, not
                // when the coroutine runs.
                val epoch = carryMemoryEpoch
                val savedAt = now()
                // Persist which rows were asked, off the main thread.
                writes.launch { withContext(io) { persistAskedCarry(asked, asn, savedAt, epoch) } }
            }
        }

        // Narrate each row once, the moment it settles.
        for (row in partial.rows) {
            // add() runs only for settled rows with steps, so a row still without steps stays
            // unannounced and can be narrated later.
            if (!row.isSettled || row.steps.isEmpty() || !carryRowsAnnounced.add(row.serverID)) continue
            // Whole seconds, truncated. For example, 42.9s after startedAt prints "+42s".
            val at = Duration.between(partial.startedAt, now()).seconds
            log("carry: ${row.serverName} settled at +${at}s \u2192 ${NodeCarryVerdict.tapeWord(row)}")
        }
    }

}
