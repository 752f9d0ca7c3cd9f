package com.valsalia.android.ui.routing

import com.valsalia.android.ui.centralForTheApp
import com.valsalia.android.ui.stopCentralForTheApp
import com.valsalia.android.ui.InstantLink
import com.valsalia.android.ui.until
import com.valsalia.android.App
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.splitroutes.SplitRoutesLoader
import com.valsalia.android.ui.AndroidNotificationAsk
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.Screen
import com.valsalia.android.ui.dashboard.DashboardHost
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.SplitRoutesStore
import com.valsalia.stubs.central.CentralStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Routing tile's model over AppViewModel as its host, against the Central stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoutingModelTest {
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
    fun theSplitListIsFetchedAndTheChosenModeKept() {
        lateinit var routing: RoutingModel
        val vm = AppViewModel(
            store = app.store,
            central = CentralEndpoint.access(app),
            deviceName = { "Phone" },
            tunnel = InstantLink(),
            notifications = AndroidNotificationAsk(app),
            splitRoutesLoaderMaker = { c -> SplitRoutesLoader(SplitRoutesStore(app.filesDir), app.store, c) },
            // The dashboard's hand-on of a changed list, as DashboardModel does it.
            dashboard = { scope, c, _, host ->
                routing = RoutingModel(host, c, scope, { SplitRoutesStore(app.filesDir).load() })
                object : DashboardHost {
                    override val planPreview: String? = null
                    override fun onSignedOut() = routing.onSignedOut()
                    override fun noteSplitRoutesChanged() = routing.noteListChanged()
                }
            },
        )
        vm.email = "anna@valsalia.test"
        vm.password = "anna-password"
        vm.onSignInWithAccountClicked()
        until("signed in") { vm.screen == Screen.Connection }
        until("the split list was fetched and projected") {
            SplitRoutesStore(app.filesDir).load()?.version == "2026-12-01" && routing.projected(RussianRouting.OnlyRussia) != null
        }

        routing.openSheet()
        assertEquals(RussianRouting.Everything, routing.picked)
        until("the sheet knows where the phone is") { routing.place != null }
        routing.pick(RussianRouting.OnlyRussia)
        routing.done()
        until("the mode was kept") { vm.russianRouting == RussianRouting.OnlyRussia && routing.changesInFlight == 0 }
        assertFalse(routing.sheetOpen)
        assertEquals(RussianRouting.OnlyRussia, app.store.russianRouting)
    }
}
