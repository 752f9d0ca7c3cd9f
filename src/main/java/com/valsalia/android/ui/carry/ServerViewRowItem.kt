package com.valsalia.android.ui.carry

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.valsalia.android.ui.theme.opacity
import com.valsalia.core.logic.OperatorPictureRows

private class ServerViewRowItem(
    private val items: List<OperatorPictureRows.Row>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Draws from the row alone, with no server lookup or click action.
        ServerRow(items[index])
        // A divider follows every row, including the last.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.opacity(0.35f))
    }
}
