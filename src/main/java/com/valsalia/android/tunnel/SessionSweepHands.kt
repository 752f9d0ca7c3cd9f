package com.valsalia.android.tunnel

import com.valsalia.android.central.CentralEndpoint
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import kotlinx.coroutines.delay
import kotlin.time.Duration

/**
 * The functions and settings a carrying session's sweep is built from.
 */
internal class SessionSweepHands(
    val made: (((String) -> Unit) -> TunnelSweepSeam.Made),
    val whoami: suspend (((CentralEndpoint.AnsweredDoor) -> Unit)) -> PublicPlace,
    val doorTag: () -> String? = { null },
    val sleep: suspend (Duration) -> Unit = { delay(it) },
    val settleLimit: Duration = TunnelController.SWEEP_SETTLE_LIMIT,
    val heard: ((FleetCarrySweeper.Word) -> Unit)? = null,
    val servers: (suspend ((CentralEndpoint.AnsweredDoor) -> Unit) -> List<Server>)? = null,
    val doors: ExtensionDoorWriter? = null,
)
