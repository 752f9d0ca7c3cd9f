package com.valsalia.android.ui.routing

import androidx.compose.ui.unit.dp

/** The routing map's dimensions, in one place. */
internal object MapSize {
    /** Total row height. */
    val Height = 58.dp

    /** Size of a device mark. */
    val Device = 16.dp

    /** Size of the end mark, one step larger than [Device]. */
    val End = 18.dp

    /** The map's inset. */
    val Inset = 4.dp
}
