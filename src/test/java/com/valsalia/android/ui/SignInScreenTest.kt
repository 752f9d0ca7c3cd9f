package com.valsalia.android.ui

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.valsalia.android.App
import com.valsalia.android.central.Central
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.theme.ValsaLiaTheme
import com.valsalia.core.logic.SessionTeardown
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sign-in screen over AppViewModel, against the Central stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var central: CentralStandIn
    private val owners = ViewModelStore()

    /** The :tunnel process is not in this JVM; sign-in never reaches it. */
    private class NoTunnel : TunnelLink {
        override fun subscribe(onState: (TunnelState) -> Unit) = AutoCloseable {}
        override fun subscribeWords(onWord: (TunnelState, Long) -> Unit, onLost: () -> Unit, onCarryMoved: (com.valsalia.android.tunnel.FleetSweepHands.Moved) -> Unit) = AutoCloseable {}
        override fun lastKnown(): TunnelState = TunnelState.Disconnected()
        override fun consentIntent(): Intent? = null
        override fun connect(serverID: Long, redial: Boolean, routingChanged: Boolean, asn: Long?) {}
        override fun disconnect(why: SessionTeardown) {}
        override suspend fun stopTunnelProcess(timeoutMs: Long) = true
    }

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        central = CentralStandIn.start()
        Central.debugBaseURLSource = { System.getProperty("valsalia.central.url") }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "handset-1")
    }

    @After
    fun stop() {
        owners.clear()
        Central.debugBaseURLSource = null
        central.stop()
    }

    /** Runs the main looper, where the model's answers land, until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "not within 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        rule.waitForIdle()
    }

    @Test
    fun anAccountSignsInAfterAWrongPassword() {
        val vm = ViewModelProvider(owners, viewModelFactory {
            initializer {
                AppViewModel(app.store, CentralEndpoint.access(app), { deviceNameOf(app.contentResolver) }, NoTunnel(), AndroidNotificationAsk(app))
            }
        })[AppViewModel::class.java]
        showInActivity { ValsaLiaTheme { SignInScreen(vm) } }

        // A blank code is never sent: Continue stays off.
        rule.onNodeWithTag("signin-code").performTextInput("   ")
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        assertNull(vm.lastDoor)

        rule.onNodeWithTag("signin-email").performTextInput("anna@valsalia.test")
        rule.onNodeWithTag("signin-password").performTextInput("not-her-password")
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        until { vm.errorMessage != null }
        rule.onNodeWithText("Wrong email or password.").assertExists()

        rule.onNodeWithTag("signin-password").performTextReplacement("anna-password")
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        until { vm.screen == Screen.Connection }
        assertEquals(Door.Account, vm.lastDoor)
    }
}
