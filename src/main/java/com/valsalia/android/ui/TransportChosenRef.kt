/*
 * A function object that forwards each chosen transport to viewModel.onTransportChosen.
 */
package com.valsalia.android.ui

import com.valsalia.core.logic.TransportChoice

internal class TransportChosenRef(private val viewModel: AppViewModel) : (TransportChoice) -> Unit {
    override fun invoke(choice: TransportChoice) = viewModel.onTransportChosen(choice)
}
