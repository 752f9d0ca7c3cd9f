package com.valsalia.android.ui.carry

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.valsalia.android.ui.theme.opacity
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.Server

private class CacheViewRowItem(
    private val items: List<NodeCarryRow>,
    private val byID: Map<Long, Server>,
    private val onOpen: (Long) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The server may be missing from byID; TableRow then gets null.
        val server = byID[row.serverID]
        // The third argument is always null here, so this list never shows a hinted row.
        TableRow(row, server, null) { onOpen(row.serverID) }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))
    }
}
