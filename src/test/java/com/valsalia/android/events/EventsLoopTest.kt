package com.valsalia.android.events

import android.app.Application
import com.valsalia.core.client.CentralClient
import com.valsalia.stubs.central.CentralStandIn
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventsLoopTest {
    private lateinit var central: CentralStandIn
    private val scope = CoroutineScope(Dispatchers.IO)

    @Before
    fun start() {
        central = CentralStandIn.start()
        EventsLoop.askEvery = 50.milliseconds
    }

    @After
    fun stop() {
        EventsLoop.askEvery = EventsLoop.EVENTS_ASK_EVERY
        scope.cancel()
        central.stop()
    }

    private fun client(token: String?) = CentralClient(central.baseURL.toHttpUrl(), token, "0.16.7", OkHttpClient(), { null })

    @Test
    fun serversChangedAndRevokedReachTheApp() = runBlocking {
        val phone = client(null).login("anna@valsalia.test", "anna-password", "pub", "Phone")
        val tablet = client(client(null).login("anna@valsalia.test", "anna-password", "pub", "Tablet").deviceToken)
        val changed = CompletableDeferred<String>()
        val revoked = CompletableDeferred<Unit>()
        val loop = EventsLoop(scope, { client(phone.deviceToken) }, { revoked.complete(Unit) }, { changed.complete(it) })
        loop.start()
        // The first poll starts from now; what happens after it is heard.
        delay(300)
        tablet.setBlockAds(true)
        assertEquals("events: servers_changed", withTimeout(5.seconds) { changed.await() })
        tablet.revokeDevice(phone.deviceID)
        withTimeout(5.seconds) { revoked.await() }
        withTimeout(5.seconds) { while (loop.running) delay(20) }
        assertFalse(loop.running)
    }
}
