package com.valsalia.android.ui.carry

import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.NetworkReading
import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.client.CentralClient
import com.valsalia.core.engines.NodeCarryEngine
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.stubs.central.CentralStandIn
import java.nio.file.Files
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
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The screen's carry sweep over the Central stand-in's servers: measured, filed in the memory, reported. */
class CarrySweepModelTest {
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
    fun aSweepOverTheStandInsServersIsFiledAndReported() = runBlocking {
        val url = central.baseURL.toHttpUrl()
        val token = CentralClient(url, null, "0.16.7", OkHttpClient(), { "credential" })
            .login("anna@valsalia.test", "anna-password", "pub", "Phone").deviceToken
        val access = CentralAccess.on { CentralClient(url, token, "0.16.7", OkHttpClient(), { "credential" }) }
        // The stand-in's servers carry no front port; the front step here is one each node answers.
        val servers = access.call { it.myServers() }.map { it.copy(frontPort = 8443) }
        val memory = CarryMemoryStore(Files.createTempDirectory("carry").toFile(), log = {})
        val queue = CarryReports.queue(scope, access, { true }, { true }, {}, io = Dispatchers.IO)
        val model = CarrySweepModel(
            scope = scope, memory = memory, signedIn = { true }, servers = { servers }, rtt = { emptyMap() },
            network = object : NetworkReading {
                override fun fingerprint() = "wifi"
                override fun identity() = "wifi:test"
            },
            whoami = { access.call { it.whoamiPlace() } },
            controlPlane = { true },
            central = { CentralCandidate(url, "central.example") },
            front = { _, _, _, progress -> progress(4096); NodeCarryStepResult.ok(30, 4096, 4096, 1000) },
            resolveAll = { _, _ -> emptyMap() },
            awgHandshake = { _, _, _ ->
                NodeCarryEngine.AWGSteps(NodeCarryStepResult.ok(40, null, null, null), NodeCarryStepResult.pending)
            },
            reports = queue, log = {}, main = main, io = Dispatchers.IO, engine = Dispatchers.Default,
        )
        withContext(main) {
            model.start()
            model.noteTunnelState(TunnelState.Disconnected())
        }
        withTimeout(20_000) {
            while (withContext(main) { model.lastFinishedCarryPicture } == null || queue.sent == 0L ||
                memory.loadNodeCarrySweeps()[64500L] == null
            ) delay(100)
        }
        assertEquals(64500L, model.currentASN)
        assertEquals(servers.map { it.id }.toSet(), memory.loadNodeCarrySweep()?.rows?.map { it.serverID }?.toSet())
        assertTrue(model.nodeCarrySweepsByASN.containsKey(64500L))
    }
}
