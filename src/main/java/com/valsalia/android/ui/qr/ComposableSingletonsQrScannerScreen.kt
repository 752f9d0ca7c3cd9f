package com.valsalia.android.ui.qr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Labels for the scanner's Cancel and Enter code buttons. */
@JvmField
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = Color.White) }

/**
 * Enter code sets no color, so it takes the surrounding content color, unlike the white Cancel
 * label.
 */
@JvmField
internal val enterCodeLabel: @Composable RowScope.() -> Unit = { Text("Enter code") }
