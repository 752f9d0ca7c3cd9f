package com.valsalia.android.ui.carry

import com.valsalia.core.models.NodeCarryRow

/** Passes the row's server ID to [onOpen]. */
private class CacheViewOpenAction(
    private val onOpen: (Long) -> Unit,
    private val row: NodeCarryRow,
) : () -> Unit {
    /**
     * Reads serverID when clicked, from the row captured at construction.
     */
    override fun invoke() {
        onOpen(row.serverID)
    }
}
