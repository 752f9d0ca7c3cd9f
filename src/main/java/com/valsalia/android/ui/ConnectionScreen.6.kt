package com.valsalia.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valsalia.android.ui.brand.RAIL_GLYPH_TOUCH
import com.valsalia.android.ui.brand.orbMark

/** Blank words for the frame drawn under the live one when the hero is steady. */
private val STEADY_WORDS = HeroWords(" ", null, " ", " \n ", " \n \n ")

/** Fixed width of each rail column. */
private val RAIL_WIDTH = RAIL_GLYPH_TOUCH
/**
 * Vertical gap between items stacked inside one rail column.
 */
private val RAIL_GAP = 8.dp

/**
 * Hero block: the button sits centred in the hero, with optional rail columns of equal width
 * on its left and right.
 */
@Composable
fun Hero(
    status: StatusText,
    button: ButtonModel,
    busy: Boolean,
    pending: Boolean,
    onButton: (ButtonAction) -> Unit,
    leadingRail: (@Composable ColumnScope.() -> Unit)? = null,
    trailingRail: (@Composable ColumnScope.() -> Unit)? = null,
    steady: Boolean = false,
    /** Passed through to the button's ring; null when there is none. */
    ringFill: Double? = null,
) {
    // Computed once and shared by whichever branch places the button.
    val mark = orbMark(button, busy, pending, status.tone)
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Steady mode: a blank frame stacks under the live one.
        if (steady) {
            // Drawn before the live frame, so the Box layers it underneath.
            HeroFrame(STEADY_WORDS, false) {}
        }
        HeroFrame(status.words) {
            // With no rails, the button goes straight into the frame without the Row.
            if (leadingRail == null && trailingRail == null) {
                HeroButton(mark, button, onButton, ringFill)
            } else {
                // Equal-width rails and equal spacers keep the button centred.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This column is emitted even when leadingRail is null, so an empty side still
                    // takes RAIL_WIDTH and a single rail does not push the button off centre.
                    Column(
                        modifier = Modifier.width(RAIL_WIDTH),
                        verticalArrangement = Arrangement.spacedBy(RAIL_GAP),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        if (leadingRail != null) leadingRail()
                    }
                    // With equal weights, both spacers split the width left after the two rails
                    // evenly.
                    Spacer(Modifier.weight(1f))
                    HeroButton(mark, button, onButton, ringFill)
                    Spacer(Modifier.weight(1f))
                    // Emitted even when trailingRail is null, mirroring the leading column so both
                    // sides keep the same width.
                    Column(
                        modifier = Modifier.width(RAIL_WIDTH),
                        verticalArrangement = Arrangement.spacedBy(RAIL_GAP),
                        horizontalAlignment = Alignment.End,
                    ) {
                        if (trailingRail != null) trailingRail()
                    }
                }
            }
        }
    }
}
