/*
 * Keeps the journal's empty-list row as a lambda built once, so every lazy list that shows it
 * reuses one instance.
 */
package com.valsalia.android.ui.journal

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object JournalPageSingletons {

    /**
     * The colour comes from MaterialTheme at composition, so it follows the active theme; the
     * EMPTY tag lets tests find the row.
     */
    internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Nothing recorded yet.",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = 16.dp).testTag(JournalTags.EMPTY),
        )
    }
}
