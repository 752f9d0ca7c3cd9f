package com.valsalia.android.tunnel

import android.app.Application
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.Server
import com.valsalia.core.models.Transport
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The controller's command dispatcher: commands run one at a time, and a newer one overtakes what is on its way. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TunnelControllerTest {
    private val states = CopyOnWriteArrayList<TunnelState>()
    private val asked = CompletableDeferred<Unit>()
    private val host = object : TunnelHost {
        override fun publish(state: TunnelState) { states += state }
        override fun settled() {}
    }
    private val engine = object : TunnelEngine {
        override fun start(engine: TunnelPlan.Engine, fd: TunnelFd): String? = null
        override fun establish(plan: TunnelPlan): TunnelFd = error("no interface in this test")
        override fun protect() {}
        override fun unprotect() {}
        override fun stop(): String? = null
    }
    private val controller = TunnelController(
        engine, host, clock = { 1L }, sdkInt = 35, lanBypass = { false }, splitRoutes = { null },
        wgPrivateKey = { ByteArray(32) },
        servers = {
            Server(
                it, "node-$it", "NL", "127.0.0.1:51820", "RZuvxRICAXJZlkQEh4Wi+62azQfuoi0yZhXpTEnUkNM=", "10.8.0.$it",
                listOf("0.0.0.0/0"), null, transports = listOf(Transport("wg", "127.0.0.1:51820", "udp", 1)),
            )
        },
        connectIntent = { _, _ -> asked.complete(Unit); awaitCancellation() },
        signedIn = { true }, homeStore = { null },
    )

    @After
    fun close() = controller.close(null)

    @Test
    fun aDisconnectOvertakesAConnectWaitingOnCentral() {
        val connect = controller.connect(1)
        runBlocking { withTimeout(5_000) { asked.await() } }
        controller.disconnect("the user stopped")
        assertTrue(controller.awaitLastCommandForTest(5_000))
        assertTrue(connect.isCancelled)
        assertEquals(TunnelState.Disconnected("the user stopped", 1L), states.last())
    }

    @Test
    fun aRefusedTargetIsPublishedAsItsError() {
        controller.refuse("This server is not in your list any more.", 7)
        assertTrue(controller.awaitLastCommandForTest(5_000))
        val error = states.last() as TunnelState.Error
        assertEquals(Triple("This server is not in your list any more.", TunnelTarget.Fleet(7), "refused"), Triple(error.text, error.target, error.outcome))
    }

    @Test
    fun aRestartPastTheBudgetWithinTenMinutesIsRefused() {
        val first = RestartBudget.of(emptyList(), 1_000)
        val second = RestartBudget.of(first.kept, 2_000)
        assertTrue(first.dials && second.dials)
        assertFalse(RestartBudget.of(second.kept, 3_000).dials)
        // Once the first is ten minutes old, a restart dials again.
        assertTrue(RestartBudget.of(second.kept, 1_000 + RestartBudget.WINDOW_MS).dials)
    }

    @Test
    fun theRussianListReachesTheSystemAsCanonicalPrefixes() {
        val split = PlanSplit.of(RussianRouting.OnlyRussia, listOf("5.3.7.0/16", "127.0.0.0/8", "5.3.0.0/16"), 35)
        assertEquals(listOf("5.3.0.0/16"), split.applied)
        assertEquals(null, split.inertReason)
    }
}
