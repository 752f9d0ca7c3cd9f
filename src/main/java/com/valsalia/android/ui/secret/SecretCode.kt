package com.valsalia.android.ui.secret

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver means these labels can only be placed inside row content.
 */
@Composable
private fun RowScope.ShowLabel() {
    Text("Show")
}

@Composable
private fun RowScope.HideLabel() {
    Text("Hide")
}
