package com.valsalia.android.ui.session

import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.heroBusy

/** What the fleet's state means for the connect face. */
object FleetFace {
    /** Whether the face is mid-motion, and the guard against pressing it twice. */
    fun busy(state: TunnelState, commandPending: Boolean): Boolean =
        heroBusy(state, commandPending) || FleetWords.orb(state) != null
}
