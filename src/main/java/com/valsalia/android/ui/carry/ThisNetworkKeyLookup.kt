package com.valsalia.android.ui.carry

import com.valsalia.core.models.NodeCarryRow

private class ThisNetworkKeyLookup(
    private val key: (NodeCarryRow) -> Any?,
    private val items: List<NodeCarryRow>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
