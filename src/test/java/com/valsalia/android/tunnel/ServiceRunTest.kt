package com.valsalia.android.tunnel

import android.app.job.JobParameters
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_FOREGROUND
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.appwidget.AppWidgetManager
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import com.valsalia.android.R
import com.valsalia.android.carry.FleetProbe
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.surfaces.SessionTileService
import com.valsalia.android.surfaces.SessionWidgetProvider
import com.valsalia.android.ui.consent.ConsentStore
import org.robolectric.Robolectric
import com.valsalia.android.App
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.stubs.host.AppStart
import com.valsalia.stubs.host.EstablishedTun
import com.valsalia.stubs.host.FileCalls
import com.valsalia.stubs.host.ServiceHost
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** The VPN service as Android starts it, with the Central and native stand-ins (a JVM of its own: it loads GoCore). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EstablishedTun::class, FileCalls::class])
class ServiceRunTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var central: CentralStandIn
    private val states = CopyOnWriteArrayList<TunnelState>()
    private lateinit var client: TunnelStateClient

    @Before
    fun signInAndSubscribe() = runBlocking {
        // The user allows the VPN when asked.
        ShadowVpnService.setPrepareResult(null)
        // The device is on a Wi-Fi network with the internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_FOREGROUND, NET_CAPABILITY_VALIDATED).forEach(shadowOf(it)::addCapability)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        // Only :tunnel's own start-up (its provider) mounts the sweep and points the probes at its store.
        TunnelSweepSeam.hands = null
        FleetProbe.store = null
        central = AppStart.hosts()
        val login = CentralEndpoint.call(app) { it.login("anna@valsalia.test", "anna-password", "pub", "Phone") }
        app.store.saveDeviceToken(login.deviceToken)
        app.store.saveWGPrivateKey(ByteArray(32) { 7 })
        app.store.cachedServers = CentralEndpoint.call(app) { it.myServers() }
        client = TunnelStateClient(app) { states += it }
        assertTrue(client.open())
    }

    @After
    fun end() {
        client.close()
        AppStart.stop(central)
    }

    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            ServiceHost.deliver()
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("$what never came; states: $states")
            Thread.sleep(20)
        }
    }

    @Test
    fun aConnectToAFleetServerComesUpWithCountersAndADisconnectEndsIt() {
        TunnelCommands.connect(app, 1L, pressed = true)
        until("Connected") { states.lastOrNull() is TunnelState.Connected }
        assertTrue(TunnelStateFile(app.filesDir).read()!!.state is TunnelState.Connected)
        // The session's carry sweep has its hands, and :tunnel's probes name this device from its store.
        assertTrue(TunnelSweepSeam.hands != null && FleetProbe.credential.privateKeyBase64.isNotEmpty())

        // A packet the system hands the interface is counted by the AmneziaWG stand-in's device.
        EstablishedTun.lastDevice!!.outputStream().use { it.write(ByteArray(60).also { p -> p[0] = 0x45; p[3] = 60 }) }
        val traffic = TunnelTrafficClient(TunnelTrafficClient.ServiceBinding(app), Looper.getMainLooper(), 5_000)
        assertTrue(traffic.open())
        until("the packet counted") {
            val asked = CoroutineScope(Dispatchers.IO).async { traffic.counters() }
            until("an answer") { asked.isCompleted }
            (runBlocking { asked.await() } as? CountersAnswer.Counted)?.counters?.txBytes == 60L
        }
        traffic.close()

        TunnelCommands.disconnect(app)
        until("Disconnected") { states.lastOrNull() is TunnelState.Disconnected }
        assertTrue(TunnelStateFile(app.filesDir).read()!!.state is TunnelState.Disconnected)
    }

    @Test
    fun aServerCentralRefusesEndsInItsError() {
        TunnelCommands.connect(app, 2L, pressed = true)
        until("the error") { states.lastOrNull() is TunnelState.Error }
        assertEquals(TunnelTarget.Fleet(2), (states.last() as TunnelState.Error).target)
        // The refusal holds auto-connect until a press, and is told held.
        assertTrue((states.last() as TunnelState.Error).held && app.store.autoConnectHeld)
    }

    @Test
    fun aHoldOutlastsABootAndAPressLetsItGo() {
        app.store.selectedServerID = 1L
        ConsentStore.accept(app)
        app.store.autoConnect = true
        assertEquals(DeviceStore.SignOutHold.Held, app.store.holdForSignOut())
        val service = ServiceHost.service(ValsaLiaVpnService::class.java)
        until(":tunnel hearing the hold") { service.onDemandRule() == AutoConnect.Verdict.HeldUntilAPress }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(0, ServiceHost.deliver())
        TunnelCommands.connect(app, 1L, pressed = true)
        until("Connected and the hold let go") { states.lastOrNull() is TunnelState.Connected && !app.store.autoConnectHeld }
    }

    @Test
    fun theTilesClickConnectsAndAgainDisconnects() {
        app.store.selectedServerID = 1L
        app.store.autoConnect = true
        ConsentStore.accept(app)
        val tile = Robolectric.buildService(SessionTileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        until("the tile on") { states.lastOrNull() is TunnelState.Connected && tile.qsTile.state == Tile.STATE_ACTIVE }
        tile.onClick()
        // The tile's stop is one by hand: auto-connect goes off with it.
        until("the tile off") { states.lastOrNull() is TunnelState.Disconnected && tile.qsTile.state == Tile.STATE_INACTIVE && !app.store.autoConnect }
        tile.onStopListening()
    }

    @Test
    fun aConnectTheTileStartedThatFailsPostsItsNotice() {
        app.store.selectedServerID = 2L
        ConsentStore.accept(app)
        val tile = Robolectric.buildService(SessionTileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        val notices = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)!!)
        until("the notice") { notices.getNotification(TileFailNotice.ID) != null }
        tile.onStopListening()
    }

    @Test
    fun aBootConnectsWithAutoConnectOnAndNotWithItOff() {
        app.store.selectedServerID = 1L
        ConsentStore.accept(app)
        app.store.autoConnect = false
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(0, ServiceHost.deliver())
        app.store.autoConnect = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        until("Connected") { states.lastOrNull() is TunnelState.Connected }
    }

    @Test
    fun theWatchJobOverASessionWhoseProcessDiedBringsItBack() {
        app.store.selectedServerID = 1L
        app.store.autoConnect = true
        ConsentStore.accept(app)
        TunnelCommands.connect(app, 1L, pressed = true)
        until("Connected") { states.lastOrNull() is TunnelState.Connected }
        // :tunnel is killed with the session up (no onDestroy writes its end): its record, under the dead pid, says Connected.
        val record = TunnelStateFile(app.filesDir).read()!!
        ServiceHost.destroyAll()
        TunnelStateFile(app.filesDir).write(record.copy(pid = record.pid + 1))
        // The watch finds no :tunnel and binds its state; the host answers the bind, bringing the service up over the record.
        assertTrue(Robolectric.buildService(TunnelWatchJob::class.java).create().get().onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        ServiceHost.bindable(ValsaLiaVpnService::class.java, Intent(app, ValsaLiaVpnService::class.java).setAction(TunnelMessenger.ACTION_BIND_STATE))
        until("the session back") { TunnelStateFile(app.filesDir).read()!!.let { it.state is TunnelState.Connected && it.pid == record.pid } }
        // Always-on is off: the session the system brought back is no always-on start.
        assertFalse((TunnelStateFile(app.filesDir).read()!!.state as TunnelState.Connected).alwaysOn)
    }

    @Test
    fun theWidgetDrawsTheSession() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(SessionWidgetProvider::class.java, R.layout.session_widget)
        val headline = { widgets.getViewFor(id).findViewById<TextView>(R.id.session_widget_headline)?.text.toString() }
        until("the widget off") { headline() == "VPN is off" }
        TunnelCommands.connect(app, 1L, pressed = true)
        until("the widget on") {
            headline() == "Loopback One" && widgets.getViewFor(id).findViewById<View>(R.id.session_widget_status_on)?.visibility == View.VISIBLE
        }
    }
}
