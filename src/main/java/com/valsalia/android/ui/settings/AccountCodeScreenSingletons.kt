/*
 * Holds fixed composable lambdas for a dialog about replacing the account code. Each is created
 * once when the file loads, so every use gets the same instance.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val accountCodeEmptyContent: @Composable () -> Unit = {}

private val getNewCodeText: @Composable () -> Unit = { Text("Get a new code?") }

private val stopsWorkingText: @Composable () -> Unit = {
    Text(
        "Your current code stops working for signing in. Devices already signed in stay signed in.",
    )
}

/**
 * The RowScope receiver fits a button's content slot, and the error colour marks the choice that
 * ends the current code.
 */
private val newCodeButtonText: @Composable RowScope.() -> Unit = {
    Text("New code", color = MaterialTheme.colorScheme.error)
}

private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
