package com.valsalia.android.ui.home

import com.valsalia.android.ui.InstantLink
import com.valsalia.android.ui.centralForTheApp
import com.valsalia.android.ui.stopCentralForTheApp
import android.os.Looper
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.valsalia.android.App
import com.valsalia.android.central.Central
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.home.HomeTokenSeam
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.ui.AndroidNotificationAsk
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.Screen
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.android.ui.showInActivity
import com.valsalia.stubs.central.CentralStandIn
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home nodes as the HomeNodes route and the Servers list draw them, for Anna signed in against the Central stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeNodesScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var central: CentralStandIn
    private val owners = ViewModelStore()

    @Before
    fun start() {
        central = centralForTheApp(app)
    }

    @After
    fun stop() {
        owners.clear()
        stopCentralForTheApp(central)
    }

    /** Anna signed in, with the home nodes as MainActivity's factory makes them (the App installs the token bridge). */
    private fun signedIn(): AppViewModel {
        ConsentStore.accept(app)
        val vm = ViewModelProvider(owners, viewModelFactory {
            initializer {
                AppViewModel(
                    store = app.store,
                    central = CentralEndpoint.access(app),
                    deviceName = { "Phone" },
                    // The :tunnel process is not in this JVM, and nothing here dials.
                    tunnel = InstantLink(),
                    notifications = AndroidNotificationAsk(app),
                    homeNodes = { scope, central, plan, account ->
                        HomeNodesModel(store = HomeNodeStore.open(app), bridge = HomeTokenSeam.bridge!!, central = central, scope = scope, plan = plan, account = account)
                    },
                )
            }
        })[AppViewModel::class.java]
        vm.email = "anna@valsalia.test"
        vm.password = "anna-password"
        vm.onSignInWithAccountClicked()
        until { vm.screen == Screen.Connection && vm.homeNodes!!.fromCentral.size == 2 }
        return vm
    }

    private var drawn = false

    private fun show(content: @Composable () -> Unit) {
        showInActivity(content)
        drawn = true
    }

    /** Runs the main thread's work, and the screen's once one is drawn, until [done]. */
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) {
        if (drawn) rule.waitForIdle() else shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    private fun scrollToAndClick(tag: String) {
        rule.onNodeWithTag(HomeTags.SCREEN).performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
    }

    private fun unlock(password: String) {
        rule.onNodeWithTag(HomeTags.PASSWORD_FIELD).performTextInput(password)
        rule.onNodeWithTag(HomeTags.PASSWORD_OPEN).performClick()
    }

    @Test
    fun aPastedLockedTokenIsAddedRenamedOpenedWithItsPasswordAndForgotten() {
        val vm = signedIn()
        vm.onOpenHomeNodesClicked()
        assertEquals(Screen.HomeNodes, vm.screen)
        val home = vm.homeNodes!!
        show { BetaHomeNodesUi.Screen(vm) {} }
        val key = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        val sha = MessageDigest.getInstance("SHA-256").digest("garage-password".toByteArray()).joinToString("") { "%02x".format(it) }

        scrollToAndClick(HomeTags.PASTE)
        rule.onNodeWithTag(HomeTags.ADD_STRING).performTextInput("""{"node_pub":"$key","password_sha256":"$sha"}""")
        rule.onNodeWithTag(HomeTags.ADD_NAME).performTextInput("Garage")
        rule.onNodeWithTag(HomeTags.ADD_CONFIRM).performClick()
        until { home.addedHere.size == 1 }
        val garage = home.addedHere.single()
        assertEquals(listOf("Garage", key, "true"), listOf(garage.name, garage.nodePub, garage.locked.toString()))

        scrollToAndClick(HomeTags.rename(garage))
        rule.onNodeWithTag(HomeTags.RENAME_FIELD).performTextClearance()
        rule.onNodeWithTag(HomeTags.RENAME_FIELD).performTextInput("Shed")
        rule.onNodeWithTag(HomeTags.RENAME_SAVE).performClick()
        until { home.addedHere.single().name == "Shed" }

        scrollToAndClick(HomeTags.unlock(garage))
        unlock("not-the-password")
        until { rule.onAllNodesWithText("Wrong password").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(home.addedHere.single().locked)
        unlock("garage-password")
        until { !home.addedHere.single().locked && rule.onAllNodesWithTag(HomeTags.PASSWORD_FIELD).fetchSemanticsNodes().isEmpty() }

        scrollToAndClick(HomeTags.forget(garage))
        rule.onNodeWithTag(HomeTags.FORGET_CONFIRM).performClick()
        until { home.addedHere.isEmpty() }
        assertEquals(listOf("Attic", "Cellar"), home.nodes.map { it.name })
    }

    @Test
    fun aLockedHomeRowOfTheServersListOpensWithItsPasswordAndIsPicked() {
        val vm = signedIn()
        val cellar = vm.homeNodes!!.fromCentral.single { it.locked }
        show {
            val list = BetaHomeNodesUi.rememberList(vm) {}
            LazyColumn { with(BetaHomeNodesUi) { homeRows(list, "") } }
            BetaHomeNodesUi.ListOverlays(list)
        }
        rule.onNodeWithTag(HomeTags.lock(cellar)).performClick()
        unlock("cellar-password")
        until { vm.chosenHomeNode?.id == cellar.id }
        assertEquals(false, vm.chosenHomeNode?.locked)
    }
}
