package com.valsalia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valsalia.android.ui.firstload.FirstLoad
import com.valsalia.android.ui.home.HomeSessionNaming
import com.valsalia.android.ui.update.UpdateState
import com.valsalia.core.models.AccessStatus
import com.valsalia.core.models.Server

/**
 * Default for accessClock: wall-clock milliseconds since the epoch, replaceable by passing another
 * clock.
 */
private fun connectionContentClock(): Long = System.currentTimeMillis()

/**
 * The connection screen: a [Header] above the main page. When [onRefresh] is given, the page
 * body is wrapped in a Material 3 pull-to-refresh box; otherwise it sits in a plain box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionContent(
    status: StatusText,
    button: ButtonModel,
    busy: Boolean,
    pending: Boolean,
    server: Server?,
    signingOut: Boolean,
    firstLoadState: FirstLoad.State,
    update: UpdateState,
    onUpdateTapped: () -> Unit,
    onButton: (ButtonAction) -> Unit,
    onChooseServer: () -> Unit,
    onRetryFirstLoad: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAdd: () -> Unit,
    home: HomeSessionNaming.ShownHome? = null,
    homeEntry: (@Composable () -> Unit)? = null,
    access: AccessStatus = AccessStatus.unlimited,
    /** Clock (ms) passed on to the main page together with [access]. */
    accessClock: () -> Long = ::connectionContentClock,
    /** Pull-to-refresh busy flag. Only used when [onRefresh] is non-null. */
    refreshing: Boolean = false,
    /** Null leaves the page body without the pull-to-refresh wrapper. */
    onRefresh: (() -> Unit)? = null,
    shownPlan: String? = null,
    ringFill: Double? = null,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Arguments are positional, so their order must follow Header's parameter order.
        Header(
            shownPlan,
            onOpenSettings,
            onOpenAdd,
            homeEntry,
            // Side and top inset only; the body below starts right under the header.
            Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp),
        )
        // weight(1f) gives the body all height left under the header, and both branches use this
        // same modifier so the layout matches with or without pull-to-refresh.
        val bodyModifier = Modifier.fillMaxWidth().weight(1f)
        // onRefresh is smart-cast to non-null inside this branch, and refreshing is only read
        // here.
        if (onRefresh != null) {
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = bodyModifier,
            ) {
                // Both branches pass MainPage the same arguments in the same order; a change to
                // one call must be made to the other.
                MainPage(
                    status, button, busy, pending, server, signingOut, firstLoadState, update,
                    onUpdateTapped, onButton, onChooseServer, onRetryFirstLoad,
                    home, access, accessClock, ringFill,
                )
            }
        } else {
            // Without a refresh callback the page body is a plain, non-pullable box.
            Box(modifier = bodyModifier, contentAlignment = Alignment.TopStart) {
                MainPage(
                    status, button, busy, pending, server, signingOut, firstLoadState, update,
                    onUpdateTapped, onButton, onChooseServer, onRetryFirstLoad,
                    home, access, accessClock, ringFill,
                )
            }
        }
    }
}
