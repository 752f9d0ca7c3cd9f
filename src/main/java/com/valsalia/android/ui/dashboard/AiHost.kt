/*
 * Declares what an AI seat reads from and asks of the view model beneath it: live tunnel, routing
 * and transport state, the server list with pings, device settings with a flow of applied ones,
 * and calls to press, prepare a press and say text.
 */
package com.valsalia.android.ui.dashboard

import com.valsalia.android.store.LastRequest
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.ConnectStep
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.DeviceSettings
import com.valsalia.core.models.Server
import kotlinx.coroutines.flow.Flow

/**
 * What the AI seat needs from the view model beneath it.
 */
interface AiHost {
    val commandInFlight: Boolean
    val lastWorking: Long?
    val pings: Map<Long, Int>
    val tunnelState: TunnelState
    val russianRouting: RussianRouting
    val transportChoice: TransportChoice

    /**
     * Defaults to null, so a host that tracks no selected server need not override it.
     */
    val selectedServerID: Long?
        get() = null

    val servers: List<Server>
    val walkPressPending: Boolean

    val settingsApplied: Flow<DeviceSettings>

    fun readSettings(): DeviceSettings
    fun readLastRequest(): LastRequest
    /**
     * Takes a transform from the current settings to new ones rather than a finished value.
     */
    fun writeSettings(change: (DeviceSettings) -> DeviceSettings)

    fun pressAI(press: AiPress): ConnectStep

    fun beforeAnAIPress()
    fun say(text: String)
}
