/*
 * Keeps the send sheet's row-scoped label contents as lambdas built once, so every caller reuses
 * the same instance. Only the Send label is set semi-bold, and the back icon comes from BackLabel.
 */
package com.valsalia.android.ui.journal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.valsalia.android.ui.brand.BackLabel

internal object LogSendSheetSingletons {

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val sendLabel: @Composable RowScope.() -> Unit = { Text("Send", fontWeight = FontWeight.SemiBold) }

    internal val reviewHint: @Composable RowScope.() -> Unit = { Text("Review what will be sent") }

    internal val backIcon: @Composable RowScope.() -> Unit = { BackLabel() }
}
