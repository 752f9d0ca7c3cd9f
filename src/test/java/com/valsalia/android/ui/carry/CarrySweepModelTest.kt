package com.valsalia.android.ui.carry

import com.valsalia.android.ui.annasAccess
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valsalia.android.central.NetworkReading
import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.showInActivity
import com.valsalia.android.ui.theme.ValsaLiaTheme
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.engines.NodeCarryReporter
import com.valsalia.core.logic.NodeCarryUnit
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.stubs.central.CentralStandIn
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screen's carry sweep over the Central stand-in's servers, and the Carry page drawn from it. */
@RunWith(RobolectricTestRunner::class)
class CarrySweepModelTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val central = CentralStandIn.start()
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + main)
    private val url = central.baseURL.toHttpUrl()
    private val access = annasAccess(central, "credential")
    // The stand-in's servers carry no front port; the front step here is one each node answers.
    private val servers = runBlocking { access.call { it.myServers() }.map { it.copy(frontPort = 8443) } }
    private val memory = CarryMemoryStore(Files.createTempDirectory("carry").toFile(), log = {})
    private val queue = CarryReports.queue(scope, access, { true }, { true }, {}, io = Dispatchers.IO)
    private var signedIn = true
    private val model = CarrySweepModel(
        scope = scope, memory = memory, signedIn = { signedIn }, servers = { servers }, rtt = { emptyMap() },
        network = object : NetworkReading {
            override fun fingerprint() = "wifi"
            override fun identity() = "wifi:test"
        },
        whoami = { access.call { it.whoamiPlace() } },
        controlPlane = { true },
        central = { CentralCandidate(url, "central.example") },
        // The app's door under the debug override: the phone's own, so the place Central names is this phone's.
        doorTag = { "direct" },
        front = { _, _, _, progress -> progress(4096); NodeCarryStepResult.ok(30, 4096, 4096, 1000) },
        resolveAll = { _, _ -> emptyMap() },
        awgHandshake = { _, _, _ ->
            NodeCarryEngine.AWGSteps(NodeCarryStepResult.ok(40, null, null, null), NodeCarryStepResult.pending)
        },
        reports = queue, log = {}, main = main, io = Dispatchers.IO, engine = Dispatchers.Default,
    )

    @After
    fun stop() {
        scope.cancel()
        main.close()
        central.stop()
    }

    /** Starts the model with the tunnel down and waits until its sweep is filed and reported. */
    private fun swept() = runBlocking {
        withContext(main) {
            model.start()
            model.noteTunnelState(TunnelState.Disconnected())
        }
        withTimeout(20_000) {
            while (withContext(main) { model.lastFinishedCarryPicture } == null || queue.sent == 0L ||
                memory.loadNodeCarrySweeps()[64500L] == null
            ) delay(100)
        }
    }

    @Test
    fun aSweepOverTheStandInsServersIsFiledAndReported() {
        swept()
        assertEquals(64500L, model.currentASN)
        assertEquals(servers.map { it.id }.toSet(), memory.loadNodeCarrySweep()?.rows?.map { it.serverID }?.toSet())
        assertTrue(model.nodeCarrySweepsByASN.containsKey(64500L))
    }

    @Test
    fun theServerViewShowsTheShareOfProbesThatGotThrough() {
        swept()
        // Another phone on this operator carried over AWG through Loopback One and reported it.
        val carried = NodeCarryUnit(1, "Loopback One", NodeCarryStep.AwgTCP, NodeCarryStepResult.ok(50, 4096, 4096, 1000), Instant.now())
        runBlocking { access.call { it.reportNodeProbes(NodeCarryReporter().payload(listOf(carried), "other-phone", "wifi", PhoneOrigin("NL", 64500L, null))) } }
        showInActivity {
            ValsaLiaTheme {
                CarryPage({}, CarryOnScreen(model), servers, true, emptyMap(), { "Wi-Fi" }) { cc, asn ->
                    access.call { it.operatorPicture(cc, asn) }
                }
            }
        }
        rule.onNodeWithTag(CarryTags.VIEW_SERVER).performClick()
        // Its one AWG carry got through: Central's availability is 100 of 100, a whole share.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(CarryTags.serverRow(1)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("100%") and hasAnyAncestor(hasTestTag(CarryTags.serverRow(1)))).assertExists()
    }

    @Test
    fun theCarryPagesForgetClearsWhatWasFiled() {
        swept()
        // Signed out after the sweep, so Forget's fresh sweep is held and the cleared memory stays empty.
        signedIn = false
        showInActivity {
            ValsaLiaTheme {
                CarryPage({}, CarryOnScreen(model), servers, true, emptyMap(), { "Wi-Fi" }) { cc, asn ->
                    access.call { it.operatorPicture(cc, asn) }
                }
            }
        }
        rule.onNodeWithTag("carry-view-cache").performClick()
        rule.onNodeWithTag(CarryTags.row(servers.first().id)).assertExists()
        rule.onNodeWithTag("carry-forget").performClick()
        rule.waitUntil(10_000) { model.nodeCarrySweepsByASN.isEmpty() }
        rule.onNodeWithText("Nothing remembered on this network").assertExists()
        assertTrue(memory.loadNodeCarrySweeps().isEmpty())
    }
}
