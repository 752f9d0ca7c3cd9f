package com.valsalia.android.ui

/** Forwards to [AppViewModel.onOpenHomeNodesClicked] on [receiver]. */
private class OpenHomeNodesClicked(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() {
        // Every invocation forwards to the view model; no call is skipped or merged.
        receiver.onOpenHomeNodesClicked()
    }
}
