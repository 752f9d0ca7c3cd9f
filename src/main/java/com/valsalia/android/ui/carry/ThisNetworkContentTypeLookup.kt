package com.valsalia.android.ui.carry

import com.valsalia.core.models.NodeCarryRow

private class ThisNetworkContentTypeLookup(
    private val contentType: (NodeCarryRow) -> Any?,
    private val items: List<NodeCarryRow>,
) : (Int) -> Any? {
    /**
     * The index must be within items; contentType then sees that row.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
