/*
 * Keeps a single Retry label lambda whose RowScope receiver fits button content.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val retryButtonText: @Composable RowScope.() -> Unit = { Text("Retry") }
