/*
 * Defines one light and one dark color set as instances of an immutable palette data class, and
 * lets callers pick a set by a boolean or read the one supplied through composition. For dark
 * palettes, elevated() builds a copy in which each background layer moves one step up, so content
 * on a raised surface keeps distinct layers. Light palettes come back unchanged. Reading current
 * only works inside a composable, because its getter is marked composable and read-only.
 */
package com.valsalia.android.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Light and dark color sets for the app theme. Surfaces, labels, separators and
 * fills flip between the two; [elevated] gives the raised dark layer.
 */
data class ZrPalette(
    val dark: Boolean,
    val background: Color,
    val ground: Color,
    val tile: Color,
    val secondaryBackground: Color,
    val tertiaryBackground: Color,
    val label: Color,
    val secondary: Color,
    val tertiary: Color,
    val track: Color,
    val gray5: Color,
    val separator: Color,
    val opaqueSeparator: Color,
    val fill: Color,
    val accent: Color,
    val green: Color,
    val orange: Color,
    val red: Color,
    val yellow: Color,
    val cyan: Color,
    val purple: Color,
    val indigo: Color,
    val teal: Color,
    val gray: Color,
) {
    /**
     * One elevation step lighter — the dark "secondary layer". Returns [this]
     * unchanged for light themes.
     */
    fun elevated(): ZrPalette = if (!dark) this else copy(
        background = secondaryBackground,
        ground = secondaryBackground,
        tile = tertiaryBackground,
        secondaryBackground = tertiaryBackground,
        tertiaryBackground = ui(0x3A3A3C),
    )

    /**
     * Light and Dark are held by the companion, so every call to of returns one of these two
     * shared instances rather than a new palette.
     */
    companion object {
        // In the light set, background, tile and tertiaryBackground share one value. elevated
        // skips this set entirely and returns it as is.
        val Light = ZrPalette(
            dark = false,
            background = ui(0xFFFFFF),
            ground = ui(0xF2F2F7),
            tile = ui(0xFFFFFF),
            secondaryBackground = ui(0xF2F2F7),
            tertiaryBackground = ui(0xFFFFFF),
            label = ui(0x000000),
            secondary = ui(0x3C3C43, 0.60f),
            tertiary = ui(0x3C3C43, 0.298f),
            track = ui(0xD1D1D6),
            gray5 = ui(0xE5E5EA),
            separator = ui(0x3C3C43, 0.12f),
            opaqueSeparator = ui(0xC6C6C8),
            fill = ui(0x767680, 0.12f),
            accent = ui(0x0088FF),
            green = ui(0x34C759),
            orange = ui(0xFF8D28),
            red = ui(0xFF383C),
            yellow = ui(0xFFCC00),
            cyan = ui(0x00C0E8),
            purple = ui(0xCB30E0),
            indigo = ui(0x6155F5),
            teal = ui(0x00C3D0),
            gray = ui(0x8E8E93),
        )

        // Dark backgrounds climb in steps: background and ground first, then tile and
        // secondaryBackground, then tertiaryBackground. elevated() shifts each field one step up;
        // for example, tile takes tertiaryBackground's value, and the new top step takes the same
        // value as track.
        val Dark = ZrPalette(
            dark = true,
            background = ui(0x000000),
            ground = ui(0x000000),
            tile = ui(0x1C1C1E),
            secondaryBackground = ui(0x1C1C1E),
            tertiaryBackground = ui(0x2C2C2E),
            label = ui(0xFFFFFF),
            secondary = ui(0xEBEBF5, 0.60f),
            tertiary = ui(0xEBEBF5, 0.298f),
            track = ui(0x3A3A3C),
            gray5 = ui(0x2C2C2E),
            separator = ui(0x545458, 0.50f),
            opaqueSeparator = ui(0x38383A),
            fill = ui(0x767680, 0.24f),
            accent = ui(0x0091FF),
            green = ui(0x30D158),
            orange = ui(0xFF9230),
            red = ui(0xFF4245),
            yellow = ui(0xFFD600),
            cyan = ui(0x3CD3FE),
            purple = ui(0xDB34F2),
            indigo = ui(0x6D7CFF),
            teal = ui(0x00D2E0),
            gray = ui(0x8E8E93),
        )

        // Returns the shared Dark instance when dark is true and Light otherwise, and never
        // applies elevated().
        fun of(dark: Boolean): ZrPalette = if (dark) Dark else Light

        /** The palette for the current theme. */
        val current: ZrPalette
            // The getter reads LocalZrPalette, so the result depends on what the enclosing
            // composition provides, not on of().
            @Composable @ReadOnlyComposable get() = LocalZrPalette.current
    }
}
