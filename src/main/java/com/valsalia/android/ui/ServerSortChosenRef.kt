/*
 * A function object that forwards each chosen sort kind to viewModel.onServerSortChosen.
 */
package com.valsalia.android.ui

import com.valsalia.core.logic.ServerOrder

internal class ServerSortChosenRef(private val viewModel: AppViewModel) : (ServerOrder.Kind) -> Unit {
    override fun invoke(kind: ServerOrder.Kind) = viewModel.onServerSortChosen(kind)
}
