package com.valsalia.android

import com.valsalia.android.central.Central
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.home.HomeTokenSeam
import com.valsalia.android.home.ZrTokenBridge
import com.valsalia.core.models.Server
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The App as Robolectric makes it from the manifest. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun theMainProcessInstallsTheTokenBridge() {
        assertSame(ZrTokenBridge, HomeTokenSeam.bridge)
    }

    @Test
    fun centralsDoorReachesTheStandInThroughTheDebugSource() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val central = CentralStandIn.start()
        Central.debugBaseURLSource = { System.getProperty("valsalia.central.url") }
        try {
            val login = CentralEndpoint.call(app) { it.login("anna@valsalia.test", "anna-password", "pub", "Phone") }
            app.store.saveDeviceToken(login.deviceToken)
            assertEquals(listOf(1L, 2L), CentralEndpoint.access(app).call { it.myServers() }.map { it.id })
        } finally {
            Central.debugBaseURLSource = null
            central.stop()
        }
    }

    @Test
    fun centralsDoorsNameTheClientWithASignInThatCameAfterThem() {
        AndroidKeyStoreStandIn.install()
        val node = Server(1, "n", "NL", "127.0.0.1:51820", "k", "10.8.0.2", listOf("0.0.0.0/0"), null, myProxyUUID = "uuid-of-this-client")
        // The doors were installed when the App started; the sign-in's server list lands later.
        app.store.cachedServers = listOf(node)
        val params = CentralEndpoint.doorSeam!!.bridge.params(node, 3)!!
        assertTrue(params, params.contains("\"my_proxy_uuid\":\"uuid-of-this-client\""))
    }
}
