package com.valsalia.android.tunnel

/** An instance method reference to [ValsaLiaVpnService.carryMoved]. */
internal class CarryMovedRef(private val service: ValsaLiaVpnService) : (FleetSweepHands.Moved) -> Unit {
    /**
     * Forwards each Moved value to carryMoved; nothing is filtered or dropped here.
     */
    override fun invoke(p1: FleetSweepHands.Moved) {
        service.carryMoved(p1)
    }
}
