/*
 * Holds single-instance button label lambdas for a devices screen and its dialog.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save") }

private val devicesCancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Draws the same text as the Cancel label above but is a separate instance.
 */
private val devicesDialogCancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
