/*
 * Keeps the share sheet's row-scoped label contents as lambdas built once, so every caller reuses
 * the same instance.
 */
package com.valsalia.android.ui.journal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph

internal object LogShareSheetSingletons {

    internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

    /**
     * The 18dp glyph comes first in the row, and the text's 8dp start padding keeps a gap after
     * it.
     */
    internal val shareFileLabel: @Composable RowScope.() -> Unit = {
        Glyph(R.drawable.ic_ms_ios_share, null, Modifier.size(18.dp))
        Text("Share as a file", modifier = Modifier.padding(start = 8.dp))
    }
}
