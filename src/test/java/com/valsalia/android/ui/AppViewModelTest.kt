package com.valsalia.android.ui

import androidx.lifecycle.ViewModelStore
import com.valsalia.android.App
import com.valsalia.android.events.EventsLoop
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.core.client.CentralClient
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.SessionTeardown
import com.valsalia.stubs.central.CentralStandIn
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** AppViewModel as MainActivity's factory builds it, against the Central stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var central: CentralStandIn
    private val owners = ViewModelStore()
    private var made = 0

    /** A tunnel that neither answers a stop nor lets its process be stopped. */
    private class StuckLink : InstantLink() {
        override fun disconnect(why: SessionTeardown) {}
        override suspend fun stopTunnelProcess(timeoutMs: Long) = false
    }

    @Before
    fun start() {
        central = centralForTheApp(app)
        EventsLoop.askEvery = 50.milliseconds
    }

    @After
    fun stop() {
        owners.clear()
        EventsLoop.askEvery = EventsLoop.EVENTS_ASK_EVERY
        stopCentralForTheApp(central)
    }

    private fun model(tunnel: TunnelLink = InstantLink(), signOutWaitMs: Long = AppViewModel.SIGN_OUT_WAIT_MS): AppViewModel =
        factoryModel(owners, "vm${made++}", tunnel, signOutWaitMs)

    private fun client(token: String?) = CentralClient(central.baseURL.toHttpUrl(), token, "0.16.7", OkHttpClient(), { null })

    /** Anna's other device, signed in beside this one. */
    private fun tablet() = runBlocking { client(client(null).login("anna@valsalia.test", "anna-password", "pub", "Tablet").deviceToken) }

    private fun signedIn(tunnel: TunnelLink = InstantLink(), signOutWaitMs: Long = AppViewModel.SIGN_OUT_WAIT_MS): AppViewModel {
        ConsentStore.accept(app)
        val vm = model(tunnel, signOutWaitMs)
        vm.email = "anna@valsalia.test"
        vm.password = "anna-password"
        vm.onSignInWithAccountClicked()
        until("signed in") { vm.screen == Screen.Connection }
        return vm
    }

    @Test
    fun anInviteCodeSignsInUnderThisDevicesName() {
        ConsentStore.accept(app)
        val vm = model()
        val tablet = tablet()
        vm.code = runBlocking { tablet.accountCode() }
        vm.onCheckCodeClicked()
        until("the code was looked up") { vm.inviteInfo != null }
        assertTrue(vm.inviteInfo!!.joinsByCodeAlone)
        vm.onConfirmCodeOnlyClicked()
        until("signed in") { vm.screen == Screen.Connection }
        val names = runBlocking { tablet.myDeviceList() }.map { it.systemName }
        assertTrue(names.toString(), deviceNameOf(app.contentResolver) in names)
    }

    @Test
    fun consentGivenOnASignedInDeviceLoadsItsStoredChoices() {
        signedIn()
        app.store.russianRouting = RussianRouting.AllButRussia
        ConsentStore.clear(app)
        val vm = model()
        assertEquals(Screen.Consent, vm.screen)
        vm.onConsentAccepted()
        assertEquals(Screen.Connection, vm.screen)
        assertEquals(RussianRouting.AllButRussia, vm.russianRouting)
    }

    @Test
    fun signingOutGoesBackToSignIn() {
        val vm = signedIn()
        vm.onSignOutClicked()
        assertTrue(vm.confirmingSignOut)
        vm.onSignOutConfirmed()
        until("signed out") { vm.screen == Screen.SignIn && !vm.signingOut }
        assertFalse(app.store.isSignedIn)
    }

    @Test
    fun aTunnelThatWillNotStopKeepsTheAccount() {
        val vm = signedIn(StuckLink(), signOutWaitMs = 100)
        vm.onSignOutClicked()
        vm.onSignOutConfirmed()
        until("the sign-out gave up") { !vm.signingOut && vm.connectError != null }
        assertEquals(AppViewModel.TEXT_TUNNEL_WOULD_NOT_STOP, vm.connectError)
        assertEquals(Screen.Connection, vm.screen)
        assertTrue(app.store.isSignedIn)
    }

    @Test
    fun aRevokeHeardByTheEventsLoopSignsTheDeviceOut() {
        val vm = signedIn()
        vm.onAppForeground()
        val tablet = tablet()
        // The loop's first ask starts from now; a revoke after it is heard.
        val asked = System.currentTimeMillis() + 300
        until("the loop asked once") { System.currentTimeMillis() > asked }
        val phone = runBlocking { tablet.myDeviceList() }.first { !it.isCurrent }
        runBlocking { tablet.revokeDevice(phone.id) }
        until("signed out") { vm.screen == Screen.SignIn && !vm.signingOut }
        assertTrue(vm.revokedRemotely)
        assertFalse(app.store.isSignedIn)
    }
}
