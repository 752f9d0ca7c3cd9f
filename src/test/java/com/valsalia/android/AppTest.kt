package com.valsalia.android

import com.valsalia.android.central.Central
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.home.HomeTokenSeam
import com.valsalia.android.home.ZrTokenBridge
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The App as Robolectric makes it from the manifest. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun theMainProcessHoldsOneStoreAndTheTokenBridge() {
        assertSame(app.store, (app.applicationContext as App).store)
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
}
