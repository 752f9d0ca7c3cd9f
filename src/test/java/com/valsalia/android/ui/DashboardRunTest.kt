package com.valsalia.android.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.valsalia.android.App
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.store.LastRequest
import com.valsalia.android.tunnel.BootReceiver
import com.valsalia.android.tunnel.FleetAiSessionFile
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelStateFile
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.carry.CarryTags
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.android.ui.dashboard.DashboardModel
import com.valsalia.android.ui.dashboard.DashboardPage
import com.valsalia.android.ui.dashboard.DashboardTab
import com.valsalia.android.ui.fleet.AiTags
import com.valsalia.android.ui.dashboard.DashboardTags
import com.valsalia.android.ui.recording.RecordingModel
import com.valsalia.android.ui.recording.RecordingTags
import com.valsalia.android.ui.settings.SharingTags
import com.valsalia.android.ui.sites.SitesTags
import com.valsalia.android.ui.speedtest.DialMiddle
import com.valsalia.android.ui.speedtest.SpeedTestOutcome
import com.valsalia.android.ui.speedtest.SpeedTestTags
import com.valsalia.core.logic.DashboardTile
import com.valsalia.core.logic.SpeedTestReportGate
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.storage.RecordingStore
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.stubs.host.AppStart
import com.valsalia.stubs.host.EstablishedTun
import com.valsalia.stubs.host.FileCalls
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/**
 * The dashboard as MainActivity draws it with the VPN service and its GoCore in this JVM (surefire's gocore-tests):
 * Boris's account has no home nodes, so the app's side never loads ZrToken here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp", shadows = [EstablishedTun::class, FileCalls::class])
class DashboardRunTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val test = TestName()
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var central: CentralStandIn
    private lateinit var scenario: ActivityScenario<Activity>
    private lateinit var vm: AppViewModel
    private val doors = mutableListOf<DatagramSocket>()

    @Before
    fun signedInOnWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_FOREGROUND, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .forEach(shadowOf(it)::addCapability)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        central = AppStart.hosts()
        // The road-move test's list names two operators, so without this network's operator no node is in its table.
        if (test.methodName == "aPressJustAfterTheRoadMovedSaysItAsksTheProviderThenTakesTheWalksStep") central.secondOperator = 64501
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "handset-1")
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The user allows the VPN when asked.
        ShadowVpnService.setPrepareResult(null)
        ConsentStore.accept(app)
        // The Record rail is the admin plan's: the recording's test signs in Cleo, who has no home nodes either.
        val who = if (test.methodName == "aRecordingInTheSessionHoldsTheTunnelsFlows") "cleo" else "boris"
        // Signed in before, with the server list and the chosen server kept from then (so the sites watch, which starts
        // with the dashboard, has its node from the first frame, however warm this JVM is).
        val login = runBlocking { CentralEndpoint.call(app) { it.login("$who@valsalia.test", "$who-password", "pub", "Phone") } }
        app.store.saveDeviceToken(login.deviceToken)
        app.store.saveWGPrivateKey(ByteArray(32) { 7 })
        app.store.cachedServers = runBlocking { CentralEndpoint.call(app) { it.myServers() } }
        app.store.selectedServerID = 1L
        // The servers' AmneziaWG doors on this machine, which the carry sweep measures: a datagram is answered with the
        // 100 KiB a session's carry wants.
        for (server in app.store.cachedServers) {
            val (host, port) = server.endpoint.split(':')
            val door = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(host, port.toInt())) }
            doors += door
            thread(isDaemon = true) {
                val asked = DatagramPacket(ByteArray(1), 1)
                while (!door.isClosed) try { door.receive(asked); repeat(4) { door.send(DatagramPacket(ByteArray(25_600), 25_600, asked.socketAddress)) } } catch (_: IOException) {}
            }
        }
        scenario = AppStart.launch()
        scenario.onActivity { vm = AppStart.modelOf(it) }
        until("the dashboard with a server") { vm.screen.toString() == "Connection" && vm.selectedServerID != null && (vm.dashboard as DashboardModel).layoutRead }
    }

    @After
    fun stop() {
        // The service ends first and files its session's end.
        AppStart.stop(central)
        scenario.close()
        doors.forEach { it.close() }
    }

    /** Runs the main looper, with the service's starts delivered, until [done]. */
    private fun until(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what not within $seconds s: ${vm.tunnelState}" }
            AppStart.run(20)
            // The frames the pages and their effects are composed in.
            rule.waitForIdle()
        }
    }

    private fun orbConnects() {
        // In Manual mode the orb connects the chosen server (AI mode would walk).
        rule.onNodeWithTag(AiTags.pill("manual")).performScrollTo().performClick()
        val pressed = System.currentTimeMillis()
        rule.onNodeWithTag("connect-button").performClick()
        until("Connected, the press settled") { vm.tunnelState is TunnelState.Connected && !vm.commandPending }
        // The service dates its word on the app's clock: that word, not the press's watchdog, settled the press.
        assertTrue(vm.tunnelState.since >= pressed)
        assertTrue(TunnelStateFile(app.filesDir).read()!!.state is TunnelState.Connected)
    }

    @Test
    fun theOrbConnectsToTheChosenServerAndAgainDisconnects() {
        orbConnects()
        assertEquals(vm.selectedServerID, (vm.tunnelState as TunnelState.Connected).serverID)
        rule.onNodeWithTag("connect-button").performClick()
        until("Disconnected") { vm.tunnelState is TunnelState.Disconnected && !vm.commandPending }
        assertTrue(TunnelStateFile(app.filesDir).read()!!.state is TunnelState.Disconnected)
    }

    @Test
    fun aSpeedTestAndASitesCheckRunInTheTunnelAndAreShown() {
        orbConnects()
        val dashboard = vm.dashboard as DashboardModel
        rule.onNodeWithTag(DashboardTags.SESSION_SPEED_TEST).performScrollTo().performClick()
        val speed = dashboard.speedTest!!
        until("the served config") { speed.configReceived }
        rule.onNodeWithTag(SpeedTestTags.GO).performClick()
        until("the run filed") { speed.outcome != null }
        assertTrue(speed.run!!.inTunnel && speed.run!!.downBytes > 0 && speed.run!!.upBytes > 0)
        // The dial offers another run; this phone shares no measurements, so the run is kept.
        assertEquals(DialMiddle.Ready(again = true), speed.dialMiddle)
        assertEquals(SpeedTestOutcome.Kept(SpeedTestReportGate.KeepReason.SharingOffHere), speed.outcome)
        rule.onNodeWithTag(SpeedTestTags.BACK).performClick()

        // The new session's pass through the tunnel's measure desk, shown in the page's VPN column.
        val sites = dashboard.sites!!
        until("the sites tile") { sites.hasData }
        rule.onNodeWithTag(DashboardTags.tile(DashboardTile.SitesOpen)).performScrollTo().performClick()
        until("the pass through the tunnel") { sites.throughSweep?.rows?.all { it.result != null } == true && !sites.throughSweeping }
        assertEquals(listOf(1L to true), sites.throughSweep!!.rows.map { it.target.targetID to it.result?.ok })
        assertTrue(rule.onAllNodesWithTag(SitesTags.vpnCell(1), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aRefreshOnTheCarryPageUnderTheSessionIsMeasuredByTheTunnelsSweepShownAndReported() {
        // This phone shares its measurements: the Sharing switch on the Settings tab.
        rule.onNodeWithTag(DashboardTags.tab(DashboardTab.Settings)).performClick()
        rule.onNodeWithTag(SharingTags.SWITCH).performScrollTo().performClick()
        rule.onNodeWithTag(DashboardTags.tab(DashboardTab.Dashboard)).performClick()
        orbConnects()
        val dashboard = vm.dashboard as DashboardModel
        val carry = dashboard.carry!!
        // Boris's plan draws no Working-servers tile (node tests are the admin plan's): the page opens as its tap opens it.
        dashboard.open(DashboardPage.Carry)
        until("the Carry page") { rule.onAllNodesWithTag(CarryTags.REFRESH).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(CarryTags.REFRESH).performClick()
        // The extension's sweep measured on this Refresh, told the app its word, and the app took it as the page's picture.
        until("the tunnel's pass for the Refresh adopted") { carry.nodeCarrySweep?.reason == "Refresh" && !carry.tunnelSweepRunning }
        val sweep = carry.nodeCarrySweep!!
        assertEquals(64500L, sweep.asn)
        assertEquals(vm.servers.map { it.id }.toSet(), sweep.rows.map { it.serverID }.toSet())
        // The session's own node is spared; the other's session was measured at its door.
        assertEquals(listOf(1L), sweep.rows.filter { it.isActive }.map { it.serverID })
        assertEquals(NodeCarryState.Ok, sweep.rows.single { !it.isActive }.steps[NodeCarryStep.AwgTCP]?.state)
        rule.onNodeWithTag(CarryTags.row(2)).assertExists()
        rule.onNodeWithText("you are on it \u2014 not measured").assertExists()
        // The pass's report reached Central's node-probes.
        until("the report on Central") { central.nodeProbes.keys.any { it.endsWith("|2|awgTCP") } }
        assertEquals(setOf(true), central.nodeProbes.filterKeys { "|2|awg" in it }.values.toSet())
    }

    @Test
    fun aRecordingInTheSessionHoldsTheTunnelsFlows() {
        orbConnects()
        val recording = (vm.dashboard as DashboardModel).recording!!
        val journal = RecordingStore(File(app.filesDir, RecordingStore.DIRECTORY)).trafficRecordingJournalFile
        rule.onNodeWithTag(RecordingTags.RAIL).performScrollTo().performClick()
        rule.onNodeWithTag(RecordingTags.ALERT_START).performClick()
        // The tunnel joined: its device heads the journal where the app's finish reads it.
        until("the tunnel's journal") { recording.isRecording && journal.isFile }
        // A UDP packet to 198.51.100.7:443 and a DNS query to 198.51.100.53, handed to the interface back to back, are the
        // session's two flows.
        fun udp(size: Int, to: ByteArray) = ByteArray(size).also { p -> p[0] = 0x45; p[3] = size.toByte(); p[9] = 17; p[12] = 10; p[15] = 2; to.copyInto(p, 16) }
        val packet = udp(28, byteArrayOf(198.toByte(), 51, 100, 7, 0x9c.toByte(), 0x40, 1, 0xbb.toByte()))
        val query = udp(40, byteArrayOf(198.toByte(), 51, 100, 53, 0x9c.toByte(), 0x41, 0, 53))
        EstablishedTun.lastDevice!!.outputStream().use { it.write(packet + query) }
        AppStart.run(2_000)
        // The main looper's clock follows the wall clock: the countdown moved off its first 300.
        assertTrue(recording.secondsLeft < 300)
        rule.onNodeWithTag(RecordingTags.RAIL).performScrollTo().performClick()
        until("the document") { recording.phase == RecordingModel.Phase.Ready }
        val document = recording.document!!
        assertTrue(document, document.contains("2 flows") && document.contains("198.51.100.7:443") && document.contains("198.51.100.53:53"))
        // The stop appended the route policy the session ran under and the road each flow's address takes.
        assertTrue(document, document.contains("route policy: engine=awg") && document.contains("route=VPN"))
    }

    @Test
    fun inAiModeTheOrbWalksToConnected() {
        // Pressed at once, whether or not the app has heard this network's operator yet: the tunnel asks for it itself.
        rule.onNodeWithTag("connect-button").performClick()
        until("Connected by the walk") { vm.tunnelState is TunnelState.Connected && !vm.commandPending }
        assertEquals(TunnelTarget.Fleet(1), (vm.tunnelState as TunnelState.Connected).target)
        assertEquals(64500L, FleetAiSessionFile(app.filesDir).read()!!.asn)
    }

    @Test
    fun aPressJustAfterTheRoadMovedSaysItAsksTheProviderThenTakesTheWalksStep() {
        // The phone moves to mobile data and Central is slow to place it there: the operator is forgotten while asked.
        central.whoamiHeld = true
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val cellular = ShadowNetworkCapabilities.newInstance().also {
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .forEach(shadowOf(it)::addCapability)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, cellular) }
        until("the operator forgotten") { vm.dashboard?.currentASN == null }
        // No node is in the table without the operator: the press asks the provider, and the orb says so.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        rule.onNodeWithTag("connect-button").performClick()
        rule.onNodeWithTag("connect-button").assertContentDescriptionEquals("Cancel")
        // Central answers; the walk's step, the VPN consent, is asked, and the allowed walk connects.
        central.whoamiHeld = false
        var consent: Intent? = null
        until("the VPN consent asked") { scenario.onActivity { consent = shadowOf(it).nextStartedActivityForResult?.intent }; consent != null }
        ShadowVpnService.setPrepareResult(null)
        scenario.onActivity { shadowOf(it).receiveResult(consent, Activity.RESULT_OK, null) }
        until("Connected by the walk") { vm.tunnelState is TunnelState.Connected && !vm.commandPending }
    }

    @Test
    fun aBootAfterAnAiWalkHearsThisNetworksOperatorInTheTunnelAndWalks() {
        // Nobody pressed: the walk opens with no operator and the tunnel's road watch asks Central's whoami for it.
        app.store.lastRequest = LastRequest.AI()
        app.store.autoConnect = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        until("Connected by the boot's walk") { vm.tunnelState is TunnelState.Connected }
        assertEquals(TunnelTarget.Fleet(1), (vm.tunnelState as TunnelState.Connected).target)
        assertEquals(64500L, FleetAiSessionFile(app.filesDir).read()!!.asn)
    }

    @Test
    fun aBootWithAutoConnectOnComesUpAndTheOrbDisconnectsIt() {
        // Nothing asked since the sign-in: the boot starts the chosen server.
        app.store.autoConnect = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        until("Connected by the boot") { vm.tunnelState is TunnelState.Connected }
        // Nobody pressed it, and it is no start of Android's always-on: the orb may stop it.
        assertFalse((vm.tunnelState as TunnelState.Connected).alwaysOn)
        rule.onNodeWithTag("connect-button").performClick()
        until("Disconnected") { vm.tunnelState is TunnelState.Disconnected && !vm.commandPending }
    }

    @Test
    fun aConnectWhoseWitnessNeverAnswersEndsInTheErrorTheOrbShows() {
        // The witness and the volume: a socket on this machine that takes connections and never answers.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("valsalia.witness.url", "http://127.0.0.1:${silent.localPort}/")
            System.setProperty("valsalia.volume.url", "http://127.0.0.1:${silent.localPort}/down")
            rule.onNodeWithTag(AiTags.pill("manual")).performScrollTo().performClick()
            rule.onNodeWithTag("connect-button").performClick()
            until("the walk's error", seconds = 100) { vm.tunnelState is TunnelState.Error && !vm.commandPending }
        }
        val error = vm.tunnelState as TunnelState.Error
        assertEquals("Loopback One is not answering. Pick another node.", error.text)
        rule.onNodeWithText(error.text, substring = true).assertExists()
    }
}
