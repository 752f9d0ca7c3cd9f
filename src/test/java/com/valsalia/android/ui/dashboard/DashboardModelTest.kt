package com.valsalia.android.ui.dashboard

import com.valsalia.android.ui.centralForTheApp
import com.valsalia.android.ui.stopCentralForTheApp
import com.valsalia.android.ui.InstantLink
import com.valsalia.android.ui.until
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.valsalia.android.App
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.tunnel.CountersAnswer
import com.valsalia.android.tunnel.Unanswered
import com.valsalia.android.ui.AndroidNotificationAsk
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.Screen
import com.valsalia.android.ui.messages.MessagesModel
import com.valsalia.android.ui.routing.RoutingModel
import com.valsalia.android.ui.showInActivity
import com.valsalia.core.config.SplitRoutesStore
import com.valsalia.core.logic.DashboardLayout
import com.valsalia.core.logic.DashboardTile
import com.valsalia.stubs.central.CentralStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The dashboard's model over AppViewModel, its layout changed in the Customise sheet and kept in its file. */
@RunWith(RobolectricTestRunner::class)
class DashboardModelTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var central: CentralStandIn

    @Before
    fun start() {
        central = centralForTheApp(app)
    }

    @After
    fun stop() {
        stopCentralForTheApp(central)
    }

    @Test
    fun aTileIsHiddenAndMovedInTheCustomiseSheetAndKept() {
        val file = File(app.filesDir, "dashboard-layout.json")
        val vm = AppViewModel(
            store = app.store,
            central = CentralEndpoint.access(app),
            deviceName = { "Phone" },
            tunnel = InstantLink(),
            notifications = AndroidNotificationAsk(app),
            dashboard = { scope, c, plan, host ->
                DashboardModel(
                    layoutFile = DashboardLayoutFile(file),
                    // The VPN service is not running here: its counters are not to be had.
                    session = SessionTileModel(newAsker = {
                        object : CounterAsker {
                            override suspend fun counters() = CountersAnswer.Unavailable(Unanswered.NoSession)
                            override fun close() {}
                        }
                    }),
                    doors = EndpointDoors(app),
                    messages = MessagesModel(c, scope),
                    plan = plan,
                    scope = scope,
                    routing = RoutingModel(host, c, scope, { SplitRoutesStore(app.filesDir).load() }),
                )
            },
        )
        vm.email = "anna@valsalia.test"
        vm.password = "anna-password"
        vm.onSignInWithAccountClicked()
        until("signed in") { vm.screen == Screen.Connection }
        val model = vm.dashboard as DashboardModel
        until("the saved layout was read") { model.layoutRead }
        val tiles = model.allowedTiles(vm.shownPlan.orEmpty())
        assertEquals(listOf(DashboardTile.Routing, DashboardTile.Session), tiles)

        model.openCustomise()
        showInActivity { if (model.customising) DashboardEditSheet(model, tiles, emptyList()) }
        rule.onNodeWithTag(DashboardTags.sheetSwitch(DashboardTile.Routing)).performClick()
        val down = rule.onNodeWithTag(DashboardTags.sheetRow(DashboardTile.Routing)).fetchSemanticsNode()
            .config[SemanticsActions.CustomActions].single { it.label == DashboardWords.MOVE_DOWN }
        rule.runOnIdle { down.action() }
        val expected = listOf(DashboardLayout.Row(DashboardTile.Session, true), DashboardLayout.Row(DashboardTile.Routing, false))
        assertEquals(expected, model.layout.rows(tiles))
        rule.onNodeWithTag(DashboardTags.SHEET_DONE).performClick()
        assertEquals(false, model.customising)
        until("the layout was written") { file.exists() && DashboardLayoutFile(file).read().rows(tiles) == expected }
    }
}
