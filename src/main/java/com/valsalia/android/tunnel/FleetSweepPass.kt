package com.valsalia.android.tunnel

import com.valsalia.core.logic.NodeCarryMemory
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.TunnelCarrySweep

/**
 * One pass's shared mutable state: the batches to file, the announced ids, what stayed unfiled,
 * what was taken back, the peak footprint in MB and whether the pass went [stale].
 */
class FleetSweepPass {
    val gate = TunnelCarrySweep.WriteGate()
    var peakMB = 0
    var stale = false

    /**
     * A plain Object that serves only as a monitor for synchronized blocks.
     */
    val lock: Any = Object()
    val toFile = ArrayList<NodeCarryMemory.Batch>()
    /**
     * Because this is a set, announcing the same id twice records it once.
     */
    val announced = HashSet<Long>()
    var unfiled: List<NodeCarryMemory.Batch> = emptyList()
    val takenBack = HashMap<Long, Set<NodeCarryStep>>()
}
