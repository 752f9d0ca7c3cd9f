/*
 * Supplies the home-node parts of the UI from one BetaHomeList, which rememberList creates per
 * view model and returns as a HomeListState. homeRows and ListOverlays cast that state back to
 * BetaHomeList and read its fields. Setting unlocking on the list opens the password sheet for
 * that node. A successful unlock clears unlocking and picks the node in the view model, while
 * offering clears itself after OFFER_MS.
 */
package com.valsalia.android.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.valsalia.android.R
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.ConnectStep
import com.valsalia.android.ui.brand.RailGlyph

import kotlinx.coroutines.delay

/**
 * [HomeNodesUi] backed by a [BetaHomeList]: home node rows, the unlock sheet,
 * the home nodes screen and its rail entry.
 */
internal object BetaHomeNodesUi : HomeNodesUi {

    // How long an offer stays shown before it clears itself.
    const val OFFER_MS = 4_000L

    /**
     * Remember and return [this]'s [BetaHomeList] as a [HomeListState], plus the offer
     * self-clear.
     */
    @Composable
    override fun rememberList(viewModel: AppViewModel, onStep: (ConnectStep) -> Unit): HomeListState {
        val home = remember(viewModel) { BetaHomeList(viewModel) }
        // Reassigned on every recomposition, so the list always calls the latest callback.
        home.onStep = onStep

        val off = home.offering
        // Keyed on the offer value, so a new offer restarts the timer: if offer A is replaced by B
        // after 3s, A's effect is cancelled and B clears 4s later.
        LaunchedEffect(off) {
            if (home.offering != null) {
                delay(OFFER_MS)
                home.offering = null
            }
        }
        return home
    }

    override fun LazyListScope.homeRows(list: HomeListState, query: String) {
        // Any other HomeListState has no rows to add here.
        val home = list as? BetaHomeList ?: return
        val shown = home.matching(query)
        if (shown.isEmpty()) return
        // Keys use the node id, so Compose can track and animate rows as the query changes the
        // filter.
        items(
            count = shown.size,
            key = { "home:" + shown[it].id },
            contentType = { null },
        ) { i ->
            HomeListRow(home, shown[i], Modifier.animateItem())
        }
    }

    @Composable
    override fun ListOverlays(list: HomeListState) {
        // Any other HomeListState has no overlays to run.
        val home = list as? BetaHomeList ?: return
        val nodeID = home.unlocking ?: return
        val nodesModel = home.model ?: return
        val target = nodesModel.nodes.firstOrNull { it.id == nodeID }
        // The node is gone from the model, so unlocking is cleared in an effect rather than during
        // composition.
        if (target == null) {
            LaunchedEffect(nodeID) { home.unlocking = null }
            return
        }
        HomeNodePasswordSheet(
            nodeName = target.name,
            onSubmit = { secret, after ->
                nodesModel.onUnlock(target, secret) { outcome ->
                    if (outcome.opened) {
                        home.unlocking = null
                        // Looks the node up again after the unlock, so the view model gets the
                        // current entry for that id rather than the one captured before.
                        val opened = nodesModel.nodes.firstOrNull { it.id == nodeID }
                        if (opened != null) home.viewModel.pickHomeNode(opened)
                    }
                    // Runs whether or not the node opened, passing the outcome's flag and message
                    // back to the sheet.
                    after(outcome.opened, outcome.said)
                }
            },
            onDismiss = { home.unlocking = null },
        )
    }

    @Composable
    override fun Screen(viewModel: AppViewModel, onStep: (ConnectStep) -> Unit) {
        HomeNodesScreen(viewModel)
    }

    @Composable
    override fun Entry(onOpen: () -> Unit) {
        RailGlyph(
            id = R.drawable.ic_ms_home,
            title = "Home nodes",
            onClick = onOpen,
            modifier = Modifier.testTag("home-nodes-button"),
        )
    }
}
