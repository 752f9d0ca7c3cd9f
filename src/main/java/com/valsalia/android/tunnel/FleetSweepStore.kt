package com.valsalia.android.tunnel

import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.core.logic.NodeCarryMemory
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import com.valsalia.core.models.TunnelCarrySweep
import java.time.Instant

/**
 * The sweeper's view of the store: exactly what it reads and writes.
 */
interface FleetSweepStore {
    fun loadNodeCarrySweep(): NodeCarrySweep?
    fun saveNodeCarrySweep(sweep: NodeCarrySweep, ifEpoch: Long): Boolean
    /**
     * Ids are noted per asn, the same key nodeCarryAskedAt reads by.
     */
    fun noteNodeCarryAsked(ids: List<Long>, asn: Long, at: Instant, ifEpoch: Long): Boolean

    /** When each asked point was last asked, for the given ASN. */
    fun nodeCarryAskedAt(asn: Long): Map<Long, Instant>

    /**
     * The time is passed in, so filing follows the caller's clock.
     */
    fun fileCarryUnits(batches: List<NodeCarryMemory.Batch>, at: Instant): CarryMemoryStore.CarryFiling

    val cachedServers: List<Server>

    /**
     * Assigning here takes no epoch, while storeTunnelCarrySweep is the write that carries
     * ifEpoch.
     */
    var tunnelCarrySweep: TunnelCarrySweep?

    /** Stores [word] under [ifEpoch]; false when the store refuses it. */
    fun storeTunnelCarrySweep(word: TunnelCarrySweep, ifEpoch: Long): Boolean

    /** The epoch the sweeper reads under and writes within. */
    val carryMemoryEpoch: Long

    val resourceChecks: Boolean
}
