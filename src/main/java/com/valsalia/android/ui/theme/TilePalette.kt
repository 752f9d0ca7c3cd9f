package com.valsalia.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * "Tile Grid" palette with a light and a dark variant. Read values via [current].
 */
class TilePalette private constructor(
    val ground: Color,       // #F2F2F7 / #000000 — screen background
    val tile: Color,         // #FFFFFF / #1C1C1E — tile surface
    val label: Color,        // #000000 / #FFFFFF — primary text
    val secondary: Color,    // #3C3C43 / #EBEBF5 @ 60%
    val tertiary: Color,     // #3C3C43 / #EBEBF5 @ 30%
    val track: Color,        // #D1D1D6 / #3A3A3C — inactive track
    val pill: Color,         // #000 / #FFF — selected segment pill
    val onPill: Color,       // #FFFFFF / #000000 — text on pill
    val accent: Color,       // #007AFF / #0A84FF
    val green: Color,
    val orange: Color,
    val red: Color,
    val yellow: Color,
    val cyan: Color,
    val purple: Color,
) {
    companion object {
        /**
         * OR-ing in 0xFF000000 sets an opaque alpha byte, since a bare 24-bit value passed to
         * Color(Long) would be fully transparent; copy then applies the real alpha, e.g.
         * hex(0x3C3C43, 0.6f) gives 0xFF3C3C43 at 60%.
         */
        private fun hex(rgb: Long, alpha: Float = 1f): Color =
            Color(rgb or 0xFF000000).copy(alpha = alpha)

        val light = TilePalette(
            ground = hex(0xF2F2F7),
            tile = hex(0xFFFFFF),
            label = hex(0x000000),
            secondary = hex(0x3C3C43, 0.6f),
            tertiary = hex(0x3C3C43, 0.3f),
            track = hex(0xD1D1D6),
            pill = hex(0x000000),
            onPill = hex(0xFFFFFF),
            accent = hex(0x007AFF),
            green = hex(0x34C759),
            orange = hex(0xFF9500),
            red = hex(0xFF3B30),
            yellow = hex(0xE0A400),
            cyan = hex(0x32ADE6),
            purple = hex(0xAF52DE),
        )

        val dark = TilePalette(
            ground = hex(0x000000),
            tile = hex(0x1C1C1E),
            label = hex(0xFFFFFF),
            secondary = hex(0xEBEBF5, 0.6f),
            tertiary = hex(0xEBEBF5, 0.3f),
            track = hex(0x3A3A3C),
            pill = hex(0xFFFFFF),
            onPill = hex(0x000000),
            accent = hex(0x0A84FF),
            green = hex(0x30D158),
            orange = hex(0xFF9F0A),
            red = hex(0xFF453A),
            yellow = hex(0xFFD60A),
            cyan = hex(0x64D2FF),
            purple = hex(0xBF5AF2),
        )

        /**
         * Returns one of two shared instances, so nothing is allocated per call.
         */
        fun of(dark: Boolean): TilePalette = if (dark) TilePalette.dark else TilePalette.light

        /** Palette matching the dark flag of [LocalZrPalette]. */
        val current: TilePalette
            /**
             * Readable only during composition; reading LocalZrPalette here means callers
             * recompose when its dark flag changes.
             */
            @Composable
            @ReadOnlyComposable
            get() = of(LocalZrPalette.current.dark)
    }
}

/** Wraps content in a MaterialTheme that maps the tile palette onto M3 color roles. */
@Composable
fun TileTheme(content: @Composable () -> Unit) {
    val p = TilePalette.current
    // copy keeps every other M3 role from the enclosing theme, so only these six follow the
    // palette; label serves both onBackground and onSurface.
    val cs = MaterialTheme.colorScheme.copy(
        primary = p.accent,
        background = p.ground,
        onBackground = p.label,
        surface = p.tile,
        onSurface = p.label,
        onSurfaceVariant = p.secondary,
    )
    // Typography and shapes are left at the enclosing theme's values.
    MaterialTheme(colorScheme = cs, content = content)
}
