/*
 * Declares the state and actions the Carry measurement views read, with defaults so implementers
 * may skip tunnel sweeps and provider lookups.
 */
package com.valsalia.android.ui.carry

import com.valsalia.core.logic.FleetSilence
import com.valsalia.core.models.NodeCarrySweep

/**
 * The state that the Carry page's measurement surfaces read.
 */
interface CarryReading {
    /**
     * True while either sweep runs; if tunnelSweepRunning keeps its false default, this simply
     * mirrors isSweepingNodeCarry.
     */
    val carryPassShowing: Boolean get() =
        isSweepingNodeCarry || tunnelSweepRunning

    val carryPreparing: Boolean get() =
        false

    val providerLookupFailed: Boolean get() =
        false

    val currentASN: Long?
    val currentASName: String?
    val currentCountry: String?
    val fleetSilence: FleetSilence?
    val nodeCarrySweep: NodeCarrySweep?
    val nodeCarrySweepsByASN: Map<Long, NodeCarrySweep>
    val nodeCarryWidth: Int
    val nodeCarryHeld: String?
    val pressASN: Long? get() = currentASN
    val providerResolving: Boolean
    val tunnelSweepRunning: Boolean get() =
        false
    val isSweepingNodeCarry: Boolean

    fun chooseWidth(width: Int)
    fun recheckNode(id: Long)
    fun forgetNodeMemory()
    fun askTheProvider() {}
    fun refreshNodes()
}
