package com.valsalia.android.ui.home

import androidx.compose.runtime.mutableStateOf

import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.ConnectStep
import com.valsalia.core.logic.NodePickerLists
import com.valsalia.core.models.HomeNode

class BetaHomeList(
    val viewModel: AppViewModel
) : HomeListState {
    /**
     * Defaults to a no-op until a caller sets it.
     */
    var onStep: (ConnectStep) -> Unit = {}
    override var onOffered: () -> Unit = {}

    // Compose state, so readers recompose when these change.
    private val offeringState = mutableStateOf<String?>(null)
    var offering: String?
        get() = offeringState.value
        set(value) { offeringState.value = value }
    private val unlockingState = mutableStateOf<String?>(null)
    var unlocking: String?
        get() = unlockingState.value
        set(value) { unlockingState.value = value }

    /**
     * The offer is set before onOffered runs, so the callback already sees the new offering.
     */
    fun offer(nodeID: String) {
        offering = nodeID
        onOffered()
    }

    /**
     * Only clears the offer, and onOffered is not called.
     */
    override fun withdrawOffer() { offering = null }

    /**
     * Read from the view model on every access and never cached here.
     */
    val model: HomeNodesModel? get() = viewModel.homeNodes

    /** The model's nodes, or an empty list unless it is shown and drawn for the shown plan. */
    val nodes: List<HomeNode>
        get() = model
            ?.takeIf { it.shown && it.drawnFor(viewModel.shownPlan.orEmpty()) }
            ?.nodes.orEmpty()

    /** The nodes whose name matches the query, by `NodePickerLists.matches`. */
    fun matching(query: String): List<HomeNode> =
        nodes.filter { NodePickerLists.matches(it.name, query) }

    /**
     * Zero whenever the model is missing, hidden, or drawn for another plan, because nodes is then
     * empty.
     */
    override fun rows(query: String): Int = matching(query).size
}
