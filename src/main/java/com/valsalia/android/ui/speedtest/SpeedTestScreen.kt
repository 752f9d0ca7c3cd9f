package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.core.logic.SpeedTestFacts

private val DIAL = 220.dp

private val TILE_SHAPE = RoundedCornerShape(16.dp)

/**
 * The speed-test page. Stateless: the UI state lives in [model]; the screen renders it.
 */
@Composable
fun SpeedTestScreen(model: SpeedTestModel, session: SpeedTestSession, onBack: () -> Unit) {
    // SideEffect runs after every successful composition, so the model is handed the current
    // session each time and never one from a discarded composition.
    SideEffect { model.onSessionChanged(session) }
    // Hand the host lifecycle to the model while this screen is composed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on model and lifecycle, so a change to either disposes the previous registration
    // before a new one runs. The lambda's result is the dispose handle, so onLifecycleChanged must
    // return it from this scope.
    DisposableEffect(model, lifecycle) { model.onLifecycleChanged(lifecycle, this) }

    Column(
        Modifier.fillMaxSize().testTag("speedtest-page"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageTopBar("Speed test", "speedtest-back", onBack)
        // Padding comes after verticalScroll, so the bottom clearance sits inside the scrolled
        // content and the last tile can scroll clear of the floating bar.
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp + floatingBarClearance()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ScopeTile(model.scopeFacts)
            Dial(
                middle = model.dialMiddle,
                dialFraction = SpeedTestFacts.dialFraction(model.displayedBps, model.scaleMax),
                running = model.running,
                onStart = model::start, // clicking the dial starts a test
            )
            LegsTile(model.downLeg, model.upLeg, model.liveLeg)
            PingTile(model.idlePing, model.downPing, model.upPing)
            DetailsRow(model.addressLabel, model.addressText, model::openDetails)
            Footer(model.footer)
        }
    }

    // Cellular ceiling confirmation.
    if (model.confirmCellular) {
        CellularQuestion(model.ceilingMB, model::confirm, model::decline)
    }
    // Route and path detail on request.
    if (model.showDetails) DetailsSheet(model)
}
