package com.valsalia.android.ui.consent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The labels of the consent gate's two buttons.
 */
internal val continueLabel: @Composable RowScope.() -> Unit = { Text("Continue") }
/**
 * Top-level values, so every use passes the same lambda instance.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }
