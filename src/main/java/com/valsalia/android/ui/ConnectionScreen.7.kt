package com.valsalia.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.brand.BrandMarkOrb
import com.valsalia.android.ui.brand.OrbGeometry
import com.valsalia.android.ui.brand.OrbMark
import com.valsalia.android.ui.brand.RAIL_GLYPH_TOUCH

/**
 * The rail is exactly one glyph touch target wide.
 */
val RAIL_WIDTH = RAIL_GLYPH_TOUCH

/**
 * The hero region: the [orb] above the [StatusBlock], with a divider beneath. When [shown]
 * is false the region keeps its layout but is drawn fully transparent.
 */
@Composable
private fun HeroFrame(words: HeroWords, shown: Boolean = true, orb: @Composable () -> Unit) {
    // Alpha 0 hides the region but keeps its measured size, so content below does not shift when
    // it is hidden.
    Column(modifier = Modifier.fillMaxWidth().alpha(if (shown) 1f else 0f), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            orb()
            Spacer(Modifier.height(18.dp))
            // The same flag goes to StatusBlock so it can react to being hidden as well.
            StatusBlock(words, shown)
        }
        HorizontalDivider()
    }
}

/**
 * Whether the hero should read as in flight: a command is pending, the tunnel is connecting,
 * or it is connected but still waiting for the network.
 */
fun heroBusy(state: TunnelState, commandPending: Boolean): Boolean =
    commandPending || state is TunnelState.Connecting ||
        (state as? TunnelState.Connected)?.waitingForNetwork == true

/**
 * The hero's one interactive surface: the orb artwork with a transparent circular control
 * laid over it, driven by [ButtonModel]. The whole orb is dimmed in the plain idle state.
 */
@Composable
private fun HeroButton(
    mark: OrbMark,
    model: ButtonModel,
    onButton: (ButtonAction) -> Unit,
    ringFill: Double? = null,
) {
    // Only a mark equal to Idle(false) is dimmed; any other Idle value stays at full alpha.
    val isIdle = mark == OrbMark.Idle(false)
    val hint = orbHint(mark, model)

    Box(
        modifier = Modifier
            .size(OrbGeometry.FRAME)
            .alpha(if (isIdle) 0.55f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        BrandMarkOrb(
            mark,
            ringFillRatio = ringFill,
        )
        // Declared after the artwork so it is drawn on top and receives the press; the circular
        // clip keeps the press indication round.
        Box(
            modifier = Modifier
                .size(OrbGeometry.BUTTON)
                .clip(CircleShape)
                .testTag("connect-button")
                .semantics {
                    contentDescription = model.label
                    // With no hint, stateDescription stays unset rather than empty.
                    if (hint != null) stateDescription = hint
                }
                .clickable(
                    enabled = model.enabled,
                    onClickLabel = model.label,
                    role = Role.Button,
                ) { onButton(model.action) },
        )
    }
}

/**
 * The orb's single-phrase hint for accessibility: an idle orb with no target to connect to
 * says so; every other state has no hint.
 */
fun orbHint(mark: OrbMark, button: ButtonModel): String? {
    val idle = mark is OrbMark.Idle
    return when {
        // Any Idle mark qualifies here, whatever its argument, so the hint can appear on an orb
        // that is not dimmed.
        idle && !button.hasTarget -> "Nothing to connect to yet"
        else -> null
    }
}
