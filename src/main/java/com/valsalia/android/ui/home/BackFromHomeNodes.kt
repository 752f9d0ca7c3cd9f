package com.valsalia.android.ui.home

import com.valsalia.android.ui.AppViewModel

/** Back action of the home-nodes screen. */
internal class BackFromHomeNodes(private val viewModel: AppViewModel) : () -> Unit {
    /**
     * Holds no state; each call forwards to the view model.
     */
    override fun invoke() = viewModel.onBackFromHomeNodes()
}
