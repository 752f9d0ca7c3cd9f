package com.valsalia.android.ui

import android.app.Activity
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.valsalia.android.App
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.crash.CrashScrub
import com.valsalia.android.tunnel.TunnelCommands
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.fleet.AiTags
import com.valsalia.android.ui.fleet.ManualTags
import com.valsalia.android.ui.dashboard.DashboardModel
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.android.ui.consent.ConsentTags
import com.valsalia.android.ui.dashboard.DashboardTags
import com.valsalia.core.logic.DashboardTile
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.stubs.host.ApkReads
import com.valsalia.stubs.host.ApkSigners
import com.valsalia.stubs.host.AppStart
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import com.valsalia.android.events.EventsLoop
import com.valsalia.android.journal.Journal
import com.valsalia.android.ui.dashboard.DashboardTab
import com.valsalia.android.ui.home.HomeTags
import com.valsalia.android.ui.settings.AccountCodeTags
import com.valsalia.android.ui.settings.AddTags
import com.valsalia.android.ui.settings.CodeAudience
import com.valsalia.android.ui.settings.SettingsTags
import com.valsalia.android.ui.update.TEXT_INSTALLING_SILENT
import com.valsalia.android.ui.update.UpdateState
import kotlin.time.Duration.Companion.milliseconds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app as the launcher starts it: MainActivity from the manifest, against the Central stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp", shadows = [ApkReads::class, ApkSigners::class])
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var central: CentralStandIn
    private lateinit var scenario: ActivityScenario<Activity>

    @Before
    fun start() {
        central = AppStart.hosts()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "handset-1")
    }

    @After
    fun stop() {
        scenario.close()
        AppStart.stop(central)
    }

    private fun model(): AppViewModel {
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = AppStart.modelOf(it) }
        return vm
    }

    /** Runs the main looper, where Central's answers land, until the app shows [screen] and [done] holds. */
    private fun until(screen: String, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        while (model().screen.toString() != screen || !done()) {
            check(System.currentTimeMillis() < end) { "$screen not shown within 10 s: ${model().screen}" }
            AppStart.run(20)
        }
        rule.waitForIdle()
    }

    /** Started on this device already signed in to Anna's account (or [email]'s), after [before]. */
    private fun signedIn(email: String = "anna@valsalia.test", password: String = "anna-password", before: () -> Unit = {}) {
        ConsentStore.accept(app)
        val login = runBlocking { CentralEndpoint.call(app) { it.login(email, password, "pub", "Phone") } }
        app.store.saveDeviceToken(login.deviceToken)
        before()
        scenario = AppStart.launch()
        until("Connection")
    }

    private fun back() = scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }

    @Test
    fun aFirstStartShowsTheConsentGateThenSignIn() {
        scenario = AppStart.launch()
        until("Consent")
        rule.onNodeWithTag(ConsentTags.ACTION).performClick()
        until("SignIn")
        rule.onNodeWithTag(SignInTags.CODE).assertExists()
        assertEquals(4, ConsentStore.acceptedVersion(app))
    }

    @Test
    fun aCrashKeptWhileTheReceiverIsOutOfReachIsSentScrubbedByALaterStart() {
        scenario = AppStart.launch()
        until("Consent")
        // One of the app's threads dies while the receiver is out of reach: the reporter records the crash, scrubs it and
        // keeps it in its cache, as its send fails ...
        val receiver = AppStart.crashes!!
        receiver.down()
        Thread { throw IllegalStateException("token abc at 10.0.0.1") }.apply { start(); join() }
        until("Consent") { app.cacheDir.walk().any { it.name.endsWith(".envelope") } }
        AppStart.run(1_000)
        receiver.up()
        // ... and a later start of the app's crash reporting sends it.
        AppStart.crashStart()
        val received = receiver.envelopes
        until("Consent") { received.any { "IllegalStateException" in it } }
        val report = received.first { "IllegalStateException" in it }
        assertTrue("\"value\":\"${CrashScrub.TEXT_REMOVED}\"" in report)
        assertFalse("token abc" in report)
    }

    @Test
    fun aDeviceRevokedOnCentralWhileTheAppWasClosedStartsOnSignInWithItsWord() {
        ConsentStore.accept(app)
        val phone = runBlocking { CentralEndpoint.call(app) { it.login("anna@valsalia.test", "anna-password", "pub", "Phone") } }
        app.store.saveDeviceToken(phone.deviceToken)
        // While the app is closed, Anna signs this phone out from her tablet.
        runBlocking {
            CentralEndpoint.call(app) { it.deviceToken = it.login("anna@valsalia.test", "anna-password", "pub", "Tablet").deviceToken; it.revokeDevice(phone.deviceID) }
        }
        scenario = AppStart.launch()
        until("SignIn") { rule.onAllNodesWithText("This device was signed out of your account.").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(app.store.isSignedIn)
    }

    @Test
    fun anAccountSignsInAfterAWrongPasswordAndReachesTheDashboard() {
        ConsentStore.accept(app)
        scenario = AppStart.launch()
        until("SignIn")
        // A blank code is never sent: Continue stays off.
        rule.onNodeWithTag(SignInTags.CODE).performTextInput("   ")
        rule.onNodeWithText("Continue").assertIsNotEnabled()

        rule.onNodeWithTag(SignInTags.EMAIL).performTextInput("anna@valsalia.test")
        rule.onNodeWithTag(SignInTags.PASSWORD).performTextInput("not-her-password")
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        until("SignIn") { rule.onAllNodesWithText("Wrong email or password.").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(SignInTags.PASSWORD).performTextReplacement("anna-password")
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        until("Connection")
    }

    @Test
    fun theServersScreenListsTheStandInsServersAndKeepsTheOneSelected() {
        signedIn()
        val vm = model()
        until("Connection") { vm.servers.size == 2 }
        vm.onChooseServerClicked()
        // Each of the stand-in's servers gets its row once the list is drawn.
        until("Servers") { vm.servers.all { rule.onAllNodesWithTag(rowTag(it.id), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
        val other = vm.servers.first { it.id != vm.selectedServerID }.id
        rule.onNodeWithTag(rowTag(other)).performScrollTo().performClick()
        rule.onNodeWithTag(selectedTag(other), useUnmergedTree = true).assertExists()
        rule.onNodeWithTag(SERVERS_BACK_TAG).performClick()
        until("Connection")
        assertEquals(other, app.store.selectedServerID)
    }

    @Test
    fun settingsAndHomeNodesOpenAndGoBack() {
        signedIn()
        val vm = model()
        vm.onOpenSettingsClicked()
        until("Settings")
        back()
        until("Connection")
        until("Connection") { vm.homeNodes?.shown == true }
        vm.onOpenHomeNodesClicked()
        until("HomeNodes")
        back()
        until("Connection")
    }

    @Test
    fun aTileMovesDownAndHidesThroughItsMenu() {
        signedIn()
        val vm = model()
        val dashboard = vm.dashboard as DashboardModel
        until("Connection") { dashboard.layoutRead }
        val order = { dashboard.layout.rows(dashboard.allowedTiles(vm.shownPlan.orEmpty())).map { it.tile } }
        val at = order().indexOf(DashboardTile.Routing)
        fromMenu(DashboardTile.Routing, DashboardTags.MENU_DOWN)
        assertEquals(at + 1, order().indexOf(DashboardTile.Routing))
        fromMenu(DashboardTile.Routing, DashboardTags.MENU_HIDE)
        rule.onNodeWithTag(DashboardTags.tile(DashboardTile.Routing)).assertDoesNotExist()
    }

    /** Picks [item] from [tile]'s menu, opened by a long press (again, should a redraw of the tiles close it first). */
    private fun fromMenu(tile: DashboardTile, item: String) {
        val shown = { tag: String -> rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        until("Connection") {
            if (!shown(item) && shown(DashboardTags.tile(tile))) {
                rule.onNodeWithTag(DashboardTags.tile(tile)).performScrollTo().performSemanticsAction(SemanticsActions.OnLongClick)
            }
            shown(item)
        }
        rule.onNodeWithTag(item).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The walk the dashboard sent: the looper runs without ServiceHost handing it on, as the service would load GoCore in this JVM. */
    private fun walkSent(): android.content.Intent? = sent { it.getBooleanExtra(TunnelCommands.EXTRA_AI, false) }

    @Test
    fun inAiModeTheOrbWalksToTheFastestNodeThatWorks() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        signedIn()
        val vm = model()
        until("Connection") { vm.selectedServerID != null }
        rule.onNodeWithText("The fastest node that works", substring = true).assertExists()
        rule.onNodeWithTag("connect-button").performClick()
        val walk = walkSent()
        assertTrue(walk != null && walk.getStringExtra(TunnelCommands.EXTRA_AI_COUNTRY) == null)
    }

    @Test
    fun anAiWalkByCountryStartsFromTheFlagUnderTheOrb() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        signedIn()
        val vm = model()
        until("Connection") { vm.servers.size == 2 }
        rule.onNodeWithTag(AiTags.pill("manual")).performScrollTo().performClick()
        rule.onNodeWithTag(ManualTags.BY_COUNTRY).performScrollTo().performClick()
        rule.onNodeWithTag(AiTags.flag("nl")).performScrollTo().performClick()
        assertEquals("NL", walkSent()?.getStringExtra(TunnelCommands.EXTRA_AI_COUNTRY))
        assertEquals("NL", app.store.lastRequest?.walkCountry)
    }

    /** Taps [tab] in the tab bar and lets the tab come on screen. */
    private fun tab(tab: DashboardTab) {
        rule.onNodeWithTag(DashboardTags.tab(tab)).performClick()
        rule.waitForIdle()
    }

    @Test
    fun theSettingsTabShowsTheDeviceCountAndItsBackReturnsToTheDashboard() {
        signedIn()
        val dashboard = model().dashboard as DashboardModel
        tab(DashboardTab.Settings)
        until("Connection") { model().settings.deviceCount == 1 }
        rule.onNodeWithTag(SettingsTags.DEVICES).assertTextContains("1")
        back()
        until("Connection") { dashboard.tab == DashboardTab.Dashboard }
        rule.onNodeWithTag(DashboardTags.HOME).assertExists()
    }

    @Test
    fun theAddTabOpensTheCodePageWithTheAccountsCodeAndBackStepsOut() {
        signedIn()
        // Anna owns a family: Add asks whose code it is, her family's among them, and Mine opens her own.
        tab(DashboardTab.Add)
        until("Connection") { rule.onAllNodesWithTag(AddTags.tile(CodeAudience.Family)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(AddTags.tile(CodeAudience.Mine)).performClick()
        until("Connection") { rule.onAllNodesWithTag(AccountCodeTags.SECRET.mask).fetchSemanticsNodes().isNotEmpty() }
        // Back steps to the menu, and from its root to the Dashboard tab.
        back()
        until("Connection") { rule.onAllNodesWithTag(AddTags.tile(CodeAudience.Mine)).fetchSemanticsNodes().isNotEmpty() }
        back()
        until("Connection") { (model().dashboard as DashboardModel).tab == DashboardTab.Dashboard }
    }

    @Test
    fun aReferralCodeAtSignInAsksForTheNewAccountWithoutTheInvitersName() {
        ConsentStore.accept(app)
        // Anna's share link, from her tablet: a referral into an account of the invitee's own.
        val code = runBlocking {
            CentralEndpoint.call(app) { it.deviceToken = it.login("anna@valsalia.test", "anna-password", "pub", "Tablet").deviceToken; it.shareLink().code }
        }
        scenario = AppStart.launch()
        until("SignIn")
        rule.onNodeWithTag(SignInTags.CODE).performTextInput(code)
        rule.onNodeWithText("Continue").performClick()
        until("SignIn") { rule.onAllNodesWithTag(SignInTags.INVITE_EMAIL).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Create your account.").assertExists()
    }

    @Test
    fun aMessageRaisedOnCentralShowsOnTheOpenNotificationsTab() {
        EventsLoop.askEvery = 200.milliseconds
        try {
            signedIn()
            tab(DashboardTab.Notifications)
            until("Connection") { rule.onAllNodesWithText("Phone signed in", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Another sign-in to the account raises a message on Central.
            runBlocking { CentralEndpoint.call(app) { it.login("anna@valsalia.test", "anna-password", "pub", "Tablet") } }
            until("Connection") { rule.onAllNodesWithText("Tablet signed in", substring = true).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            EventsLoop.askEvery = EventsLoop.EVENTS_ASK_EVERY
        }
    }

    @Test
    fun aHomeNodeChosenInThePickerTheManualCardOpensIsTakenPastItsOwnershipCheck() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        signedIn()
        val vm = model()
        until("Connection") { vm.servers.size == 2 && vm.homeNodes?.fromCentral?.size == 2 }
        val attic = vm.homeNodes!!.fromCentral.single { !it.locked }
        rule.onNodeWithTag(AiTags.pill("manual")).performScrollTo().performClick()
        rule.onNodeWithTag("server-row").performScrollTo().performClick()
        until("Servers") { rule.onAllNodesWithTag(HomeTags.row(attic)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(HomeTags.row(attic)).performClick()
        rule.onNodeWithTag(HomeTags.connectOffer(attic)).performClick()
        val connect = sent { it.getStringExtra(TunnelCommands.EXTRA_HOME_NODE_ID) != null }
        assertEquals(attic.id, connect?.getStringExtra(TunnelCommands.EXTRA_HOME_NODE_ID))
        // The service takes it past the ownership check to the resolve, which GoCore would answer: in this JVM, where
        // ZrToken's runtime is the one Go runtime, it can't load, and the connect ends in HomeOutcome.Local's word.
        until(vm.screen.toString()) { (vm.tunnelState as? TunnelState.Error)?.outcome == "local" }
        assertTrue(Journal.entries().any { "connect home=${attic.id}: the bridge did not answer the resolve" in it.text })
        assertTrue(Journal.entries().none { "refused: ownership" in it.text })
    }

    /** The last command sent to the tunnel that [which] picks, by the looper alone. */
    private fun sent(which: (android.content.Intent) -> Boolean): android.content.Intent? {
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(app).allStartedServices.none(which) && System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return shadowOf(app).allStartedServices.lastOrNull(which)
    }

    @Test
    fun aChangeMadeOnCentralIsPulledIntoTheVpnSwitches() {
        signedIn { runBlocking { CentralEndpoint.call(app) { it.putSettings(it.getSettings().copy(lanBypass = true)) } } }
        tab(DashboardTab.Settings)
        until("Connection") { app.store.lanBypass }
        rule.onNodeWithTag("vpn-lan").performScrollTo().assertIsOn()
    }

    @Test
    fun theIpTileShowsTheAddressCentralSees() {
        signedIn("cleo@valsalia.test", "cleo-password")
        until("Connection") { rule.onAllNodesWithTag("tile-ip-address", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("tile-ip-address", useUnmergedTree = true).assertTextEquals("127.0.0.1")
        // A screen made again watches the roads again; the watch it left lets its callback go.
        val callbacks = { shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size }
        val watching = callbacks()
        scenario.recreate()
        until("Connection") { rule.onAllNodesWithTag("tile-ip-address", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(watching, callbacks())
    }

    @Test
    fun theRailsOrderGlyphGoesInManualMode() {
        signedIn("cleo@valsalia.test", "cleo-password")
        until("Connection") { rule.onAllNodesWithTag("rail-order", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(AiTags.pill("manual")).performScrollTo().performClick()
        rule.onNodeWithTag("rail-order", useUnmergedTree = true).assertDoesNotExist()
    }

    @Test
    fun aSitesCheckWhoseTargetListCentralRefusesLeavesTheAppRunning() {
        central.targetsRefused = true
        signedIn()
        val vm = model()
        until("Connection") { vm.selectedServerID != null }
        // The Dashboard tab comes back with a node chosen: the sites check asks for its targets.
        tab(DashboardTab.Settings)
        tab(DashboardTab.Dashboard)
        until("Connection") { Journal.entries().any { "sites open: nothing was measured" in it.text } }
        rule.onNodeWithTag(DashboardTags.HOME).assertExists()
    }

    @Test
    fun theReleaseOfferedOnTheHomePageDownloadsOverHttpsChecksAndIsHandedToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        signedIn()
        until("Connection") { model().update?.state is UpdateState.Offered }
        rule.onNodeWithTag("update_row").performClick()
        val installer = app.packageManager.packageInstaller
        until("Connection") { model().update?.state is UpdateState.Installing && installer.mySessions.isNotEmpty() }
        assertEquals(app.packageName, installer.mySessions.single().appPackageName)
        rule.onNodeWithText(TEXT_INSTALLING_SILENT).assertExists()
    }
}
