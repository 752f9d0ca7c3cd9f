/*
 * Holds fixed composable lambdas that are created once: a semi-bold Done button label and an empty
 * content block that draws nothing.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private val doneButtonText: @Composable RowScope.() -> Unit =
    {
        Text(
            "Done",
            fontWeight = FontWeight.SemiBold,
        )
    }

private val addScreenEmptyContent: @Composable () -> Unit = {}
