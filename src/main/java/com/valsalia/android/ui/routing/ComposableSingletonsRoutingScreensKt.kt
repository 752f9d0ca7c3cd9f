/*
 * Holds one composable lambda that draws the routing sheet's "Done" label in semibold; a val in an
 * object is created once, so readers share it.
 */
package com.valsalia.android.ui.routing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receiver lets the label fill a Row-scoped content slot.
 */
internal object ComposableSingletonsRoutingScreensKt {
    /** The label of the routing sheet's "Done" button. */
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(RoutingWords.DONE, fontWeight = FontWeight.SemiBold)
    }
}
