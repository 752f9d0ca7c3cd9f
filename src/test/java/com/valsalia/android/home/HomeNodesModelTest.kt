package com.valsalia.android.home

import android.app.Application
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.client.CentralClient
import com.valsalia.core.logic.HomeNodeRefresh
import com.valsalia.core.models.HomeNode
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.stubs.keystore.AndroidKeyStoreStandIn
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeNodesModelTest {
    private lateinit var central: CentralStandIn
    private lateinit var client: CentralClient
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app = RuntimeEnvironment.getApplication()
    private val store by lazy { HomeNodeStore.open(app) }

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        central = CentralStandIn.start()
        val token = runBlocking {
            CentralClient(central.baseURL.toHttpUrl(), null, "0.16.7", OkHttpClient(), { null })
                .login("anna@valsalia.test", "anna-password", "pub", "Phone").deviceToken
        }
        client = CentralClient(central.baseURL.toHttpUrl(), token, "0.16.7", OkHttpClient(), { null })
        HomeTokenSeam.bridge = ZrTokenBridge
    }

    @After
    fun stop() {
        scope.cancel()
        central.stop()
    }

    /** The model as MainActivity builds it, for the signed-in account's plan and id. */
    private suspend fun model(): HomeNodesModel {
        val me = client.meInfo()
        return HomeNodesModel(
            store = store,
            bridge = HomeTokenSeam.bridge!!,
            central = CentralAccess.on { client },
            scope = scope,
            plan = { me.plan.orEmpty() },
            account = { me.userID },
        ).also { it.awaitFirstRead() }
    }

    @Test
    fun refreshingTakesCentralsNodesForTheAccountAndALockedOneOpensOnlyWithItsPassword() = runBlocking {
        val model = model()
        model.refreshFromCentral()

        val blocks = client.myBYONodes()
        assertEquals(listOf("Attic", "Cellar"), model.fromCentral.map { it.name })
        assertEquals(listOf(false, true), model.fromCentral.map { it.locked })
        assertEquals("Token updated: Cellar. Enter the node's password again.", model.message)
        assertEquals(32, Base64.getDecoder().decode(model.devicePublicKey).size)
        val held = store.snapshot()
        for (block in blocks) {
            val id = HomeNode.centralID(block.id)
            assertEquals(HomeNodeRefresh.fingerprint(block.accessBlock), held.fingerprints[id])
            assertEquals(client.meInfo().userID, held.accounts[id])
        }

        val cellar = model.fromCentral.last()
        val refused = model.unlocking(cellar, ByteArray(0))
        assertEquals(HomeNodesModel.UnlockOutcome(false, "Wrong password"), refused)
        assertTrue(model.fromCentral.last().locked)
        assertTrue(model.unlock(cellar, "cellar-password".toByteArray()))
        assertFalse(model.fromCentral.last().locked)

        // Nothing changed at Central: a second pass keeps what is held, and the opened token stays.
        model.refreshFromCentral()
        assertEquals(listOf(false, false), model.fromCentral.map { it.locked })
        assertNull(model.message)
    }

    @Test
    fun aScannedTokenIsAddedOnceThenRenamedSelectedAndForgotten() = runBlocking {
        val model = model()
        val key = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        val token = """{"node_pub":"$key"}"""

        assertFalse(model.addScanned("a note, not a token", "Garage"))
        // The library's refusal is shown.
        assertNotNull(model.message)
        assertTrue(model.addScanned(token, "Garage"))
        assertEquals(listOf(key), model.addedHere.map { it.nodePub })
        assertFalse(model.addScanned(token, "Garage again"))
        assertEquals("Already in the list as \"Garage\".", model.message)

        model.rename(model.addedHere.single(), "  Shed ")
        val shed = model.addedHere.single()
        assertEquals("Shed", shed.name)
        model.select(shed)
        assertEquals(shed.id, model.selectedNodeID)
        assertEquals(shed.id, store.selectedHomeNodeID)

        model.forget(shed)
        assertTrue(model.nodes.isEmpty())
        assertNull(model.selectedNodeID)
        assertNull(store.loadHomeNodeToken(shed.id))
    }
}
