/*
 * Maps an OrbMark and a light or dark flag to the orb's OrbColours. It takes the theme palette
 * from ZrPalette.of(dark), picks an accent and an ink for that theme, then chooses each colour by
 * mark. Only ring, slash, halo, shadow and ghostAlpha depend on the mark, while disc, ghost and
 * arc depend on the theme alone.
 */
@file:JvmName("OrbColoursKt")

package com.valsalia.android.ui.brand

import androidx.compose.ui.graphics.Color

import com.valsalia.android.ui.theme.ZrPalette

private val ORB_ACCENT_LIGHT = Color(0xFF3D6BFF)
private val ORB_ACCENT_DARK = Color(0xFF5B84FF)
private val ORB_INK_LIGHT = Color(0xFF0E1219)

/**
 * The [OrbColours] for [mark] in the light or dark palette.
 */
internal fun orbColours(mark: OrbMark, dark: Boolean): OrbColours {
    val palette = ZrPalette.of(dark)
    val accent = if (dark) ORB_ACCENT_DARK else ORB_ACCENT_LIGHT
    val ink = if (dark) Color.White else ORB_INK_LIGHT
    val disc = palette.background
    // This matches by equality, so only Idle without a target gets the secondary colour;
    // Idle(hasTarget = true) falls through to ink.
    val dot = when (mark) {
        OrbMark.Idle(hasTarget = false) -> palette.secondary
        else -> ink
    }
    val slash = if (mark is OrbMark.Error) palette.red else accent
    // This is nonzero only for Idle with a target; for example, dark gives 0.10.
    val ghostAlpha = when (mark) {
        is OrbMark.Idle -> if (mark.hasTarget) (if (dark) 0.10f else 0.08f) else 0f
        else -> 0f
    }
    return OrbColours(
        halo = when (mark) {
            is OrbMark.Idle -> palette.label.copy(alpha = 0.05f)
            OrbMark.Connecting, OrbMark.Disconnecting -> accent.copy(alpha = 0.08f)
            OrbMark.Connected -> accent.copy(alpha = if (dark) 0.14f else 0.12f)
            OrbMark.Error -> palette.red.copy(alpha = 0.10f)
        },
        shadow = when (mark) {
            is OrbMark.Idle -> palette.label.copy(alpha = 0.12f)
            OrbMark.Connecting,
            OrbMark.Disconnecting,
            OrbMark.Connected,
            -> accent.copy(alpha = 0.28f)
            OrbMark.Error -> palette.red.copy(alpha = 0.28f)
        },
        disc = disc,
        ring = dot,
        slash = slash,
        ghost = accent,
        ghostAlpha = ghostAlpha,
        arc = accent,
    )
}
