package com.valsalia.android.ui.home

import com.valsalia.android.home.HomeNodesModel

/** Tells the model that the key replacement notice has been seen. */
internal class KeyReplacementSeen(private val model: HomeNodesModel) : () -> Unit {
    /**
     * Holds no state; each call forwards to the model.
     */
    override fun invoke() = model.onKeyReplacementSeen()
}
