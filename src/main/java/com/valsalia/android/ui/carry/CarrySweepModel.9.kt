package com.valsalia.android.ui.carry

import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.core.logic.NodeCarryMemory
import com.valsalia.core.models.NodeCarrySweep
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class CarrySweepModel(
    private val scope: CoroutineScope,
    private val memory: CarryMemoryStore,
    private val log: (String) -> Unit,
    private val now: () -> Instant,
    private val io: CoroutineDispatcher,
    private val writes: CoroutineScope,
) {
    private var carryMemoryEpoch: Long = 0L
    private var carryMemoryFailSaid = false
    private var carryMemorySaveTask: Job? = null
    private val carryMemoryToFile = ArrayList<NodeCarryMemory.Batch>()
    private val filing = Mutex()

    private fun flushCarryMemoryNow() {
        // With no save pending there is nothing to flush.
        val pending = carryMemorySaveTask ?: return
        pending.cancel()
        carryMemorySaveTask = null
        fileCarryMemory()
    }

    private fun fileCarryMemory() {
        val task = carryMemoryToFile
        if (task.isEmpty()) return
        writes.launch {
            // The mutex keeps filings one at a time, so two writes never take the same batches.
            filing.lock()
            try {
                val batches = carryMemoryToFile.toList()
                if (batches.isEmpty()) return@launch
                val now = now()
                val answer = withContext(io) { fileCarryMemoryAnswer(batches, now) }
                when (answer) {
                    is CarryMemoryStore.CarryFiling.Filed -> {
                        // Removal is by identity against the snapshot, so batches queued while the
                        // write ran stay for the next filing.
                        carryMemoryToFile.removeAll { batch -> batches.any { other -> batch === other } }
                        nodeCarrySweepsByASN = drawnOver(answer.memory)
                        return@launch
                    }
                    CarryMemoryStore.CarryFiling.Stale -> {
                        // The store moved to a new epoch: take it and reload what it holds.
                        carryMemoryToFile.removeAll { batch -> batches.any { other -> batch === other } }
                        carryMemoryEpoch = withContext(io) { carryMemoryCleanup() }
                        adoptTheFiledCarryMemory()
                    }
                    CarryMemoryStore.CarryFiling.Failed -> {
                        // The failure is logged only the first time; the batches stay queued.
                        if (!carryMemoryFailSaid) {
                            carryMemoryFailSaid = true
                            log("carry: the memory could not be written — the steps wait for the next filing")
                        }
                        return@launch
                    }
                }
            } finally {
                filing.unlock()
            }
        }
    }

    private suspend fun adoptTheFiledCarryMemory() {
        // Batches from an older epoch are dropped; only ones matching the adopted epoch are folded
        // over the reload.
        carryMemoryToFile.removeAll { batch -> batch.epoch != carryMemoryEpoch }
        val filed = withContext(io) { memory.loadNodeCarrySweeps() }
        val merged = drawnOver(filed)
        // Assigning only on change leaves the map untouched when the reload matches.
        if (merged != nodeCarrySweepsByASN) nodeCarrySweepsByASN = merged
    }

    private fun drawnOver(
        filed: Map<Long, NodeCarrySweep>
    ): Map<Long, NodeCarrySweep> {
        val merged = LinkedHashMap(filed)
        // Batches still waiting to be filed are folded over the filed sweeps.
        for (batch in carryMemoryToFile) {
            // Batches fold in queue order, so a later batch for the same asn lands over an earlier
            // one.
            merged[batch.asn] = NodeCarryMemory.file(
                batch, merged[batch.asn], now())
        }
        return merged
    }
}
