/*
 * Adapts the carry memory store to the FleetSweepStore interface: every sweep, epoch, asked-at and
 * carry-filing call passes straight to memory, while the server list and the sharing flag come
 * from functions. The secondary constructor wires those functions to a device store, so a change
 * to its cached servers or resource-check setting shows on the next read.
 */
package com.valsalia.android.tunnel

import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.store.DeviceStore
import com.valsalia.core.logic.NodeCarryMemory
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import com.valsalia.core.models.TunnelCarrySweep
import java.time.Instant

/**
 * A [FleetSweepStore] backed by the carry memory store, with the server list and the sharing gate
 * supplied as functions.
 */
class DiskFleetSweepStore(
    private val memory: CarryMemoryStore,
    private val servers: () -> List<Server>,
    private val sharing: () -> Boolean,
) : FleetSweepStore {
    /** Takes the servers from the device store's cache, and shares only when resource checks
     *  are on and [verified] holds. */
    constructor(memory: CarryMemoryStore, device: DeviceStore, verified: () -> Boolean) : this(
        memory = memory,
        servers = { device.cachedServers },
        sharing = { device.resourceChecks && verified() },
    )

    /**
     * Calls servers() on every read, so no copy of the list is held here.
     */
    override val cachedServers: List<Server> get() = servers()
    /**
     * Evaluates the sharing gate on every read; through the device constructor, verified() is
     * skipped by && whenever resource checks are off.
     */
    override val resourceChecks: Boolean get() = sharing()

    override fun loadNodeCarrySweep(): NodeCarrySweep? = memory.loadNodeCarrySweep()
    override val carryMemoryEpoch: Long get() = memory.carryMemoryEpoch
    override var tunnelCarrySweep: TunnelCarrySweep?
        get() = memory.tunnelCarrySweep
        set(value) { memory.tunnelCarrySweep = value }
    /**
     * Passes ifEpoch to memory, which alone decides the Boolean result.
     */
    override fun storeTunnelCarrySweep(word: TunnelCarrySweep, ifEpoch: Long): Boolean =
        memory.storeTunnelCarrySweep(word, ifEpoch)

    override fun fileCarryUnits(batches: List<NodeCarryMemory.Batch>, at: Instant): CarryMemoryStore.CarryFiling =
        memory.fileCarryUnits(batches, at)

    override fun saveNodeCarrySweep(sweep: NodeCarrySweep, ifEpoch: Long): Boolean =
        memory.saveNodeCarrySweep(sweep, ifEpoch)

    override fun noteNodeCarryAsked(ids: List<Long>, asn: Long, at: Instant, ifEpoch: Long): Boolean =
        memory.noteNodeCarryAsked(ids, asn, at, ifEpoch)
    override fun nodeCarryAskedAt(asn: Long): Map<Long, Instant> = memory.nodeCarryAskedAt(asn)
    /**
     * Shows the wrapped memory store through its own toString.
     */
    override fun toString(): String = "DiskFleetSweepStore($memory)"
}
