package com.valsalia.android.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.ConnectStep

/**
 * The home-node pieces of the client's UI.
 */
interface HomeNodesUi {
    /** The entry row that opens the home-node screen. */
    @Composable
    fun Entry(onClick: () -> Unit)

    /** Dialogs and notices drawn over the list. */
    @Composable
    fun ListOverlays(list: HomeListState)

    /**
     * The full home-node screen; connect steps it starts are handed to [onStep] rather than run
     * here.
     */
    @Composable
    fun Screen(viewModel: AppViewModel, onStep: (ConnectStep) -> Unit)

    /** The home-node rows of the main list, filtered by [query]. */
    fun LazyListScope.homeRows(list: HomeListState, query: String)

    /**
     * Builds the state that [ListOverlays] and [homeRows] take; connect steps started from the
     * list go to [onStep].
     */
    @Composable
    fun rememberList(viewModel: AppViewModel, onStep: (ConnectStep) -> Unit): HomeListState
}
