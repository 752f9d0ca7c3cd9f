package com.valsalia.android.ui.settings

import com.valsalia.android.ui.centralForTheApp
import com.valsalia.android.ui.stopCentralForTheApp
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelStore
import com.valsalia.android.App
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.Screen
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.android.ui.factoryModel
import com.valsalia.android.ui.showInActivity
import com.valsalia.android.ui.shown
import com.valsalia.android.ui.waitFor
import com.valsalia.android.ui.until
import com.valsalia.core.client.APIErrorCode
import com.valsalia.core.client.CentralClient
import com.valsalia.core.client.CentralClientError
import com.valsalia.stubs.central.CentralStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings tab as the app draws it, over AppViewModel as the factory wires it, against the Central stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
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

    private fun client(token: String?) = CentralClient(central.baseURL.toHttpUrl(), token, "0.16.7", OkHttpClient(), { null })

    /** Anna's other device, signed in beside this one. */
    private fun tablet() = runBlocking { client(client(null).login("anna@valsalia.test", "anna-password", "pub", "Tablet").deviceToken) }

    /** Anna signed in on this phone, the settings tab opened from the main screen and drawn. */
    private fun settingsOpen(): AppViewModel {
        ConsentStore.accept(app)
        val vm = factoryModel(owners, "vm")
        vm.email = "anna@valsalia.test"
        vm.password = "anna-password"
        vm.onSignInWithAccountClicked()
        until("signed in") { vm.screen == Screen.Connection }
        vm.onOpenSettingsClicked()
        showInActivity { SettingsScreen(vm) }
        return vm
    }

    /** Taps the node, scrolled into view first where it sits in a scrolled page. */
    private fun tap(tag: String) {
        val node = rule.shown(tag)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    @Test
    fun theHubLoadsTheAccountItsDevicesAndTraffic() {
        tablet()
        settingsOpen()
        rule.shown(SettingsTags.NAME).assertTextContains("Anna")
        rule.shown(SettingsTags.SUBTITLE).assertTextContains("anna@valsalia.test")
        rule.waitFor { runCatching { rule.onNodeWithTag(SettingsTags.DEVICES).assertTextContains("2") }.isSuccess }
        rule.shown(SettingsTags.TRAFFIC).assertTextContains(trafficPair(0, 0))
        rule.shown(SettingsTags.FAMILY)
    }

    @Test
    fun aDeviceIsRenamedAndAnotherRevoked() {
        val tablet = tablet()
        val tabletID = runBlocking { tablet.myDeviceList() }.single { it.isCurrent }.id
        settingsOpen()
        tap(SettingsTags.DEVICES)
        tap(DevicesTags.row(tabletID))
        rule.shown(DevicesTags.RENAME_FIELD).performTextReplacement("Kitchen tablet")
        tap(DevicesTags.RENAME_SAVE)
        rule.waitFor { runBlocking { tablet.myDeviceList() }.single { it.isCurrent }.description == "Kitchen tablet" }
        tap(DevicesTags.revoke(tabletID))
        tap(DevicesTags.REVOKE_CONFIRM)
        rule.waitFor {
            runCatching { runBlocking { tablet.myDeviceList() } }.exceptionOrNull() is CentralClientError.Unauthorized
        }
        rule.waitFor { rule.onAllNodesWithTag(DevicesTags.row(tabletID)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theNameIsChangedAndAShortOrUnrepeatedPasswordCannotBeSaved() {
        settingsOpen()
        tap(SettingsTags.EDIT)
        tap(ProfileTags.CHANGE_NAME)
        rule.shown(ProfileTags.NAME_FIELD).performTextReplacement("Anna K")
        tap(ProfileTags.SAVE)
        rule.waitFor { runCatching { rule.onNodeWithTag(ProfileTags.NAME).assertTextContains("Anna K") }.isSuccess }
        assertEquals("Anna K", runBlocking { tablet().meInfo() }.name)

        tap(ProfileTags.CHANGE_PASSWORD)
        rule.shown(ProfileTags.CURRENT_PASSWORD).performTextReplacement("anna-password")
        rule.shown(ProfileTags.NEW_PASSWORD).performTextReplacement("short")
        rule.shown(ProfileTags.REPEAT_PASSWORD).performTextReplacement("short")
        rule.shown(ProfileTags.SAVE).assertIsNotEnabled()
        rule.shown(ProfileTags.NEW_PASSWORD).performTextReplacement("long enough now")
        rule.shown(ProfileTags.REPEAT_PASSWORD).performTextReplacement("long enough, not")
        rule.shown(ProfileTags.SAVE).assertIsNotEnabled()
        rule.shown(ProfileTags.REPEAT_PASSWORD).performTextReplacement("long enough now")
        rule.shown(ProfileTags.SAVE).assertIsEnabled()
    }

    @Test
    fun aFamilyMemberIsAddedWithACodeAndDeleted() {
        val tablet = tablet()
        settingsOpen()
        tap(SettingsTags.FAMILY)
        tap(FamilyTags.ADD)
        rule.shown(FamilyTags.INVITE_NAME).performTextReplacement("Mia")
        tap(FamilyTags.INVITE_CREATE)
        tap(FamilyTags.INVITE_CODE.show)
        val code = rule.shown(FamilyTags.INVITE_CODE.value).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("")
        val mia = runBlocking { client(null).redeem(code, pubkey = "pub", deviceName = "Mia's phone") }
        tap(FamilyTags.INVITE_DONE)
        // Leaving and coming back reads the roster again, now with Mia in it.
        tap(FamilyTags.BACK)
        tap(SettingsTags.FAMILY)
        val miaID = runBlocking { client(mia.deviceToken).meInfo() }.userID!!
        rule.shown(FamilyTags.row(miaID)).assertTextContains("Mia")
        // Anna is the family's owner, not one of its members; its seats hold her two devices and Mia's one.
        rule.shown(FamilyTags.SUMMARY).assertTextContains("1 member · 3 of 5 devices")
        // A code made while a seat is free; then Anna's laptop and desktop take the last two seats.
        val late = runBlocking { tablet.familyInvite("Noa", null, null, null, passwordless = true) }.code
        for (device in listOf("Laptop", "Desktop")) runBlocking { client(null).login("anna@valsalia.test", "anna-password", "pub", device) }
        tap(FamilyTags.ADD)
        rule.shown(FamilyTags.INVITE_NAME).performTextReplacement("Noa")
        tap(FamilyTags.INVITE_CREATE)
        rule.shown(FamilyTags.INVITE_ERROR).assertTextContains("Every device seat in this household is taken", substring = true)
        tap(FamilyTags.INVITE_CANCEL)
        val refused = runCatching { runBlocking { client(null).redeem(late, pubkey = "pub", deviceName = "Noa's phone") } }.exceptionOrNull()
        assertEquals(APIErrorCode.DeviceLimitReached, (refused as CentralClientError.Server).code)
        tap(FamilyTags.menu(miaID))
        tap(FamilyTags.MENU_DELETE)
        tap(FamilyTags.DELETE_CONFIRM)
        rule.waitFor { rule.onAllNodesWithTag(FamilyTags.row(miaID)).fetchSemanticsNodes().isEmpty() }
        assertTrue(runCatching { runBlocking { client(mia.deviceToken).meInfo() } }.exceptionOrNull() is CentralClientError.Unauthorized)
    }

    @Test
    fun turningTheSignInHistoryOffDeletesItsRows() {
        settingsOpen()
        tap(SettingsTags.DEVICES)
        tap(DevicesTags.SIGN_INS)
        // Off by default: turned on, it keeps the tablet's sign-in after it, read as the page opens again.
        rule.shown(SignInHistoryTags.OFF)
        tap(SignInHistoryTags.SWITCH)
        rule.shown(SignInHistoryTags.EMPTY)
        tablet()
        tap(SignInHistoryTags.BACK)
        tap(DevicesTags.SIGN_INS)
        rule.shown(SignInHistoryTags.row(0))
        tap(SignInHistoryTags.SWITCH)
        rule.shown(SignInHistoryTags.OFF)
        rule.onNodeWithTag(SignInHistoryTags.row(0)).assertDoesNotExist()
    }

    @Test
    fun aDisconnectByHandTurnsAutoConnectOff() {
        val vm = settingsOpen()
        tap("vpn-auto-connect")
        rule.waitFor { app.store.autoConnect }
        vm.onDisconnectClicked()
        rule.waitFor { !app.store.autoConnect }
        rule.shown("vpn-auto-connect").assertIsOff()
    }

    @Test
    fun feedbackIsSent() {
        settingsOpen()
        tap(SettingsTags.FEEDBACK)
        rule.shown(FeedbackTags.SEND).assertIsNotEnabled()
        rule.shown(FeedbackTags.TEXT).performTextReplacement("The Helsinki server is slow in the evenings.")
        tap(FeedbackTags.SEND)
        rule.shown(FeedbackTags.RECEIVED)
    }

    @Test
    fun theAccountIsDeletedAndTheDeviceSignedOut() {
        val vm = settingsOpen()
        rule.shown(SettingsTags.NAME)
        tap(SettingsTags.DELETE)
        tap(SettingsTags.DELETE_CONFIRM)
        rule.waitFor { vm.screen == Screen.SignIn && !vm.signingOut }
        assertFalse(app.store.isSignedIn)
        val refused = runCatching { runBlocking { client(null).login("anna@valsalia.test", "anna-password", "pub", "Phone") } }
        assertTrue(refused.exceptionOrNull() is CentralClientError)
    }
}
