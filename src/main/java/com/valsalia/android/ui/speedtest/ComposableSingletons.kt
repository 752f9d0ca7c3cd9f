/*
 * Holds the speed test screen's button labels and notice as composable lambdas stored once in
 * top-level values, so every caller passes the same instance instead of building a new lambda.
 */
package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Button labels and notice text used by the speed test screen.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
/**
 * Done is the only label set in semibold.
 */
internal val doneLabel: @Composable RowScope.() -> Unit = { Text(text = "Done", fontWeight = FontWeight.SemiBold) }
/**
 * The error color is read from MaterialTheme each time this lambda composes, so it follows the
 * current theme.
 */
internal val runLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Run", color = MaterialTheme.colorScheme.error)
    }
internal val realDataNotice: @Composable () -> Unit = {
        Text(text = "The test downloads and uploads real data.")
    }
