package com.valsalia.android.ui.dashboard

/**
 * What to say when there is no node, or when nothing is chosen.
 */
data class RoutingDrop(
    val noNode: String,
    val nothingChosen: String,
)
