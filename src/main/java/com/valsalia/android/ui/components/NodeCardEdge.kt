package com.valsalia.android.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The border of a node's card: green while connected, accent when selected, both 2dp; everything
 *  else rides a 1dp hairline of label alpha. */
enum class NodeCardEdge(val width: Dp) {
    /**
     * The width follows the state, and only the plain edge is thinner.
     */
    Live(2.dp), Picked(2.dp), Plain(1.dp);

    fun color(accent: Color, label: Color, green: Color): Color = when (this) {
        Live -> green
        Picked -> accent
        // The hairline is the label color at 12% alpha.
        Plain -> label.copy(alpha = HAIRLINE_ALPHA)
    }

    companion object {
        val corner = 16.dp

        const val HAIRLINE_ALPHA = 0.12f

        /**
         * Active is checked first, so a card that is both connected and selected gets the green
         * Live edge.
         */
        fun of(isActive: Boolean, isSelected: Boolean): NodeCardEdge = when {
            isActive -> Live
            isSelected -> Picked
            else -> Plain
        }
    }
}
