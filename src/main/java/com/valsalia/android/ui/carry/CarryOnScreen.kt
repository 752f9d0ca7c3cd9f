/*
 * Adapts a CarrySweepModel to the CarryReading interface by forwarding each property read and each
 * action straight to the model, so every value reflects the model's state when it is read. The one
 * derived value, the current country, combines the model's current ASN with its reported origin.
 * It is null when either is missing or the two ASNs differ.
 */
package com.valsalia.android.ui.carry

import com.valsalia.core.logic.FleetSilence
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.PhoneOrigin

/**
 * The carry reading over the live [CarrySweepModel]; every reading and every act is the model's own.
 */
internal class CarryOnScreen(
    private val model: CarrySweepModel,
) : CarryReading {
    /**
     * A getter rather than a stored value, so each read sees the model's latest sweep.
     */
    override val nodeCarrySweep: NodeCarrySweep? get() = model.nodeCarrySweep

    override val isSweepingNodeCarry: Boolean get() = model.isSweepingNodeCarry

    override val tunnelSweepRunning: Boolean get() = model.tunnelSweepRunning

    override val nodeCarryHeld: String? get() = model.nodeCarryHeld

    override val fleetSilence: FleetSilence? get() = model.fleetSilence

    override val nodeCarryWidth: Int get() = model.nodeCarryWidth

    override val nodeCarrySweepsByASN: Map<Long, NodeCarrySweep> get() = model.nodeCarrySweepsByASN

    override val currentASN: Long? get() = model.currentASN

    override val currentASName: String? get() = model.currentASName

    override val pressASN: Long? get() = model.pressASN

    /** The reported origin's country, only when that origin is on the current network. */
    override val currentCountry: String?
        get() =
            model.currentASN?.let { asn ->
                model.reportOrigin()?.takeIf { it.asn == asn }?.country
            }

    override val providerResolving: Boolean get() = model.providerResolving

    override val carryPreparing: Boolean get() = model.carryPreparing

    override val providerLookupFailed: Boolean get() = model.providerLookupFailed

    /**
     * Forwards to the model's request for a press under a different name.
     */
    override fun askTheProvider() = model.askTheProviderForAPress()

    override fun refreshNodes() = model.refreshNodes()

    override fun recheckNode(id: Long) = model.recheckNode(id)

    /**
     * Passes the width on unchecked; any range rule is left to the model.
     */
    override fun chooseWidth(width: Int) = model.chooseWidth(width)

    override fun forgetNodeMemory() = model.forgetNodeMemory()
}
