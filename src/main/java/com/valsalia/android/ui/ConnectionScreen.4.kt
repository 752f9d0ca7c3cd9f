package com.valsalia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.valsalia.android.ui.access.AccessBanner
import com.valsalia.android.ui.access.rememberAccessNow
import com.valsalia.android.ui.firstload.FirstLoad
import com.valsalia.android.ui.firstload.FirstLoadPlate
import com.valsalia.android.ui.home.HomeSessionNaming
import com.valsalia.android.ui.update.UpdateRow
import com.valsalia.android.ui.update.UpdateState
import com.valsalia.core.models.AccessStatus
import com.valsalia.core.models.Server

/**
 * Scrollable connection page with the top band switching on the first-load state and a bottom
 * block of update, server and build rows. Taps are reported only through the callbacks passed in.
 */
@Composable
private fun MainPage(
    status: StatusText, button: ButtonModel, busy: Boolean, pending: Boolean,
    server: Server, signingOut: Boolean,
    firstLoadState: FirstLoad.State, update: UpdateState, onUpdateTapped: () -> Unit,
    onButton: (ButtonAction) -> Unit,
    onChooseServer: () -> Unit,
    onRetryFirstLoad: () -> Unit,
    home: HomeSessionNaming.ShownHome,
    access: AccessStatus,
    accessClock: () -> Long,
    ringFill: Double?,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Read the viewport height here, outside the scroll: inside verticalScroll the height
        // constraint is unbounded, so maxHeight there could not serve as the minimum.
        val deck = maxHeight
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // Minimum height = the viewport, so SpaceBetween still pins the
        // lower block to the bottom; once the content outgrows the
        // viewport, the outer column scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = deck)
                .padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        // Top band: the hero once the first load is ready, the first-load
        // plate until then.
        Spacer(modifier = Modifier)
        // Every state other than Ready, including any added later, shows the plate with the retry
        // callback, so the access banner and hero never appear before the first load completes.
        when (firstLoadState) {
            FirstLoad.State.Ready -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("connection-hero"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AccessBanner(
                    access,
                    rememberAccessNow(access, accessClock),
                )
                Hero(
                    status = status, button = button, busy = busy, pending = pending,
                    onTap = onButton, authCuedDown = true,
                    ringFill = ringFill,
                )
            }
            else -> FirstLoadPlate(
                firstLoadState, onRetryFirstLoad,
                Modifier.weight(1f),
            )
        }
        // Last child under SpaceBetween, so this block sits at the bottom of the viewport whenever
        // the content fits. Order from top: update row, server row, build line.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            UpdateRow(
                state = update,
                onTap = onUpdateTapped,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // The server row is disabled while signing out.
            val shownHome = home
            ServerRow(server, shownHome, !signingOut, onChooseServer)
            Spacer(modifier = Modifier.height(12.dp))
            BuildLineOnScreen()
        }
        }
        }
    }
}
