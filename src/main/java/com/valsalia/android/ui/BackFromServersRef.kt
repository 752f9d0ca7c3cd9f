/*
 * A function object that forwards each call to viewModel.onBackFromServers.
 */
package com.valsalia.android.ui

internal class BackFromServersRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.onBackFromServers()
}
