package com.valsalia.android.ui.fleet

import com.valsalia.android.ui.annasAccess
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valsalia.android.store.LastRequest
import com.valsalia.android.tunnel.FleetAiSessionNotes
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.ConnectStep
import com.valsalia.android.ui.dashboard.AiHost
import com.valsalia.android.ui.dashboard.AiPress
import com.valsalia.android.ui.showInActivity
import com.valsalia.android.ui.theme.ValsaLiaTheme
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.AssistantAsk
import com.valsalia.core.models.ClientMode
import com.valsalia.core.models.DeviceSettings
import com.valsalia.core.models.Server
import com.valsalia.stubs.central.CentralStandIn
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AI pill's brief: a second Auto tap opens it, streamed from the Central stand-in's assistant. */
@RunWith(RobolectricTestRunner::class)
class AiBriefTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val central = CentralStandIn.start()
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + main)

    @After
    fun stop() {
        scope.cancel()
        main.close()
        central.stop()
    }

    @Test
    fun theBriefIsStreamedFromCentralsAssistant() {
        val access = annasAccess(central, "credential")
        var asked: AssistantAsk? = null
        val ai = AiModeModel(
            tunnel = object : AiTunnel {
                override fun connectAI(country: String?, asn: Long?) {}
                override fun notes(): FleetAiSessionNotes? = null
            },
            carry = { null }, scope = scope, log = {},
            assistant = { asked = it; AiAssistant(access, log = {}).stream(it) },
        )
        ai.attach(object : AiHost {
            override val commandInFlight = false
            override val lastWorking: Long? = null
            override val pings = emptyMap<Long, Int>()
            override val tunnelState: TunnelState = TunnelState.Disconnected()
            override val russianRouting = RussianRouting.Everything
            override val transportChoice: TransportChoice = TransportChoice.Auto
            override val servers = emptyList<Server>()
            override val walkPressPending = false
            override val settingsApplied = emptyFlow<DeviceSettings>()
            override fun readSettings() = DeviceSettings(mode = ClientMode.Auto)
            override fun readLastRequest(): LastRequest = LastRequest.AI()
            override fun writeSettings(change: (DeviceSettings) -> DeviceSettings) {}
            override fun pressAI(press: AiPress) = ConnectStep.None
            override fun beforeAnAIPress() {}
            override fun say(text: String) {}
        })
        showInActivity { ValsaLiaTheme { ai.brief?.let { AiBriefSheet(it, onDone = ai::briefDone) } } }
        rule.waitUntil(5_000) { ai.faceOn }
        ai.tapPill(ClientMode.Auto)
        rule.waitUntil(10_000) { ai.brief?.brief != null }
        // The ask tells the assistant the tunnel is down, as it is.
        assertEquals("down", asked!!.tunnel)
        rule.onNodeWithText("Got it").performClick()
        assertNull(ai.brief)
    }
}
