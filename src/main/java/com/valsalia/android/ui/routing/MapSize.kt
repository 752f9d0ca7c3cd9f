package com.valsalia.android.ui.routing

import androidx.compose.ui.unit.dp

/** The routing map's dimensions, in one place. */
private object MapSize {
    /** Total row height. */
    val height = 58.dp

    /** Size of a device mark. */
    val device = 16.dp

    /** Size of the end mark, one step larger than [device]. */
    val end = 18.dp

    /** The map's inset. */
    val inset = 4.dp
}
