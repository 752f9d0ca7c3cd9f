package com.valsalia.android.ui.theme

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color

/** The alpha a disabled [ZrSwitch] is dimmed to (see [switchAlpha]). */
const val SWITCH_DISABLED_ALPHA = 0.5f

/** The ZR [Switch] palette: an accent checked-track (defaults to green, the
 *  connected-state convention; a caller passes its own [onTrack] to tint by purpose),
 *  a tertiary unchecked track, white thumbs and transparent borders/icons. The
 *  disabled states reuse the enabled colors; the dimming comes from [switchAlpha].
 *  A pure value factory hoisted out of the composable so it is unit-testable without
 *  a Compose scope. */
fun switchColorsOf(p: ZrPalette, onTrack: Color = Color.Unspecified): SwitchColors {
    // `Color.Unspecified` means no caller tint, so passing it always yields `p.green`. Any other
    // color, including `Transparent`, is used as given.
    val track = if (onTrack == Color.Unspecified) p.green else onTrack
    // Disabled entries repeat the enabled ones, so a bare `Switch` with these colors looks the
    // same when disabled. The dimming happens only in `ZrSwitch`, through `switchAlpha`.
    return SwitchColors(
        checkedThumbColor = Color.White, checkedTrackColor = track,
        checkedBorderColor = Color.Transparent,
        checkedIconColor = Color.Transparent,
        uncheckedThumbColor = Color.White,
        uncheckedTrackColor = p.tertiary,
        uncheckedBorderColor = Color.Transparent,
        uncheckedIconColor = Color.Transparent,
        disabledCheckedThumbColor = Color.White, disabledCheckedTrackColor = track,
        disabledCheckedBorderColor = Color.Transparent,
        disabledCheckedIconColor = Color.Transparent,
        disabledUncheckedThumbColor = Color.White,
        disabledUncheckedTrackColor = p.tertiary,
        disabledUncheckedBorderColor = Color.Transparent,
        disabledUncheckedIconColor = Color.Transparent,
    )
}

@Composable
fun zrSwitchColors(onTrack: Color = Color.Unspecified): SwitchColors =
    switchColorsOf(ZrPalette.current, onTrack)

/** The ZR [Switch]: the standard Material switch carrying the ZR palette, dimmed via
 *  [Modifier.alpha] with [switchAlpha] when disabled. `null` [onCheckedChange] makes it
 *  read-only, [enabled] false the whole control. */
@Composable
fun ZrSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onTrack: Color = Color.Unspecified,
) {
    // The alpha is the only visual cue for the disabled state. With `enabled` false, the whole
    // control is drawn at 0.5f opacity, on top of the caller's modifier.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier.alpha(switchAlpha(enabled)),
        enabled = enabled,
        colors = zrSwitchColors(onTrack),
    )
}

/** The flat, container-less TextButton colors for system actions: the Material text-button
 *  defaults with the [systemButtonInk] content color. */
@Composable
fun systemTextButtonColors(): ButtonColors {
    // Only the content color is overridden. The disabled colors and the transparent container stay
    // at the Material text-button defaults.
    val ink = systemButtonInk(ZrPalette.current)
    return ButtonDefaults.textButtonColors(
        contentColor = ink,
    )
}

/** The ink of a system-level button: the palette accent. Pure theme math, no Compose
 *  scope, so it is unit-testable independent of [systemTextButtonColors]. */
fun systemButtonInk(p: ZrPalette): Color = p.accent

/** Full opacity when enabled, [SWITCH_DISABLED_ALPHA] otherwise. */
fun switchAlpha(enabled: Boolean): Float = if (enabled) 1f else SWITCH_DISABLED_ALPHA
