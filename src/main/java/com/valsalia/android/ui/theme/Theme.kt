/*
 * Turns the app's ZrPalette colours into Material 3 ColorSchemes and installs them, together with
 * the palette itself, for a Compose tree. scheme(p, other) fills a Slots table from palette p and
 * takes the three inverse slots (inversePrimary, inverseSurface, inverseOnSurface) from the
 * opposite palette. It then hands the table to darkScheme when p.dark is true and to lightScheme
 * otherwise, and each of those forwards every slot by name to the Material builder. The two
 * results are built once as top-level values, zrColorScheme picks between them, and ValsaLiaTheme
 * provides that pick along with the palette for the same flag. Some slots are not one-to-one
 * copies: surfaceTint is transparent, so elevated surfaces get no tint overlay, and errorContainer
 * is the palette red at 10% alpha. systemBarsAppearance sets both light-bar flags to the negation
 * of dark.
 */
package com.valsalia.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * ValsaLia's light/dark color schemes, derived from the ValsaLia palettes by
 * mapping each palette role onto a Material 3 color slot.
 */

private val LightScheme = scheme(
    p = ZrPalette.Light,
    other = ZrPalette.Dark,
)

/**
 * Built once when the file's top-level values are initialised, like LightScheme. Here the Light
 * palette feeds the inverse slots, so inverseSurface is the light tile colour and inverseOnSurface
 * the light label colour. Which builder runs depends on the dark flag of ZrPalette.Dark, not on
 * this value's name.
 */
private val DarkScheme = scheme(
    p = ZrPalette.Dark,
    other = ZrPalette.Light,
)

/** One colour for each Material 3 [ColorScheme] slot, handed to lightScheme or darkScheme. */
private data class Slots(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val inversePrimary: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val tertiary: Color,
    val onTertiary: Color,
    val tertiaryContainer: Color,
    val onTertiaryContainer: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val surfaceTint: Color,
    val inverseSurface: Color,
    val inverseOnSurface: Color,
    val error: Color,
    val onError: Color,
    val errorContainer: Color,
    val onErrorContainer: Color,
    val outline: Color,
    val outlineVariant: Color,
    val scrim: Color,
    val surfaceBright: Color,
    val surfaceDim: Color,
    val surfaceContainer: Color,
    val surfaceContainerHigh: Color,
    val surfaceContainerHighest: Color,
    val surfaceContainerLow: Color,
    val surfaceContainerLowest: Color,
    val primaryFixed: Color,
    val primaryFixedDim: Color,
    val onPrimaryFixed: Color,
    val onPrimaryFixedVariant: Color,
    val secondaryFixed: Color,
    val secondaryFixedDim: Color,
    val onSecondaryFixed: Color,
    val onSecondaryFixedVariant: Color,
    val tertiaryFixed: Color,
    val tertiaryFixedDim: Color,
    val onTertiaryFixed: Color,
    val onTertiaryFixedVariant: Color,
)

// Builds the slot table from palette [p]; [other] supplies the inverse slots.
private fun scheme(p: ZrPalette, other: ZrPalette): ColorScheme = (if (p.dark) ::darkScheme else ::lightScheme)(
    Slots(
        primary = p.accent,
        onPrimary = Color.White,
        primaryContainer = p.accent,
        onPrimaryContainer = Color.White,
        inversePrimary = other.accent,
        secondary = p.gray,
        onSecondary = Color.White,
        secondaryContainer = p.gray5,
        onSecondaryContainer = p.label,
        tertiary = p.indigo,
        onTertiary = Color.White,
        tertiaryContainer = p.indigo,
        onTertiaryContainer = Color.White,
        background = p.background,
        onBackground = p.label,
        surface = p.tile,
        onSurface = p.label,
        surfaceVariant = p.gray5,
        onSurfaceVariant = p.secondary,
        surfaceTint = Color.Transparent,
        inverseSurface = other.tile,
        inverseOnSurface = other.label,
        error = p.red,
        onError = Color.White,
        errorContainer = p.red.copy(alpha = 0.1f),
        onErrorContainer = p.red,
        outline = p.opaqueSeparator,
        outlineVariant = p.separator,
        scrim = Color.Black,
        surfaceBright = p.background,
        surfaceDim = p.ground,
        surfaceContainer = p.background,
        surfaceContainerHigh = p.secondaryBackground,
        surfaceContainerHighest = p.tertiaryBackground,
        surfaceContainerLow = p.tertiaryBackground,
        surfaceContainerLowest = p.gray5,
        primaryFixed = p.accent,
        primaryFixedDim = p.accent,
        onPrimaryFixed = Color.White,
        onPrimaryFixedVariant = Color.White,
        secondaryFixed = p.gray5,
        secondaryFixedDim = p.gray5,
        onSecondaryFixed = p.label,
        onSecondaryFixedVariant = p.label,
        tertiaryFixed = p.indigo,
        tertiaryFixedDim = p.indigo,
        onTertiaryFixed = Color.White,
        onTertiaryFixedVariant = Color.White,
    ),
)

/**
 * Pure forwarding: each Slots field goes to the lightColorScheme parameter of the same name, so
 * nothing here changes a colour. A field that is added to Slots and filled in scheme has no effect
 * until it is also passed on here and in darkScheme. The compiler does not flag an unread
 * property, so a missed line fails silently.
 */
private fun lightScheme(s: Slots): ColorScheme = lightColorScheme(
    primary = s.primary,
    onPrimary = s.onPrimary,
    primaryContainer = s.primaryContainer,
    onPrimaryContainer = s.onPrimaryContainer,
    inversePrimary = s.inversePrimary,
    secondary = s.secondary,
    onSecondary = s.onSecondary,
    secondaryContainer = s.secondaryContainer,
    onSecondaryContainer = s.onSecondaryContainer,
    tertiary = s.tertiary,
    onTertiary = s.onTertiary,
    tertiaryContainer = s.tertiaryContainer,
    onTertiaryContainer = s.onTertiaryContainer,
    background = s.background,
    onBackground = s.onBackground,
    surface = s.surface,
    onSurface = s.onSurface,
    surfaceVariant = s.surfaceVariant,
    onSurfaceVariant = s.onSurfaceVariant,
    surfaceTint = s.surfaceTint,
    inverseSurface = s.inverseSurface,
    inverseOnSurface = s.inverseOnSurface,
    error = s.error,
    onError = s.onError,
    errorContainer = s.errorContainer,
    onErrorContainer = s.onErrorContainer,
    outline = s.outline,
    outlineVariant = s.outlineVariant,
    scrim = s.scrim,
    surfaceBright = s.surfaceBright,
    surfaceDim = s.surfaceDim,
    surfaceContainer = s.surfaceContainer,
    surfaceContainerHigh = s.surfaceContainerHigh,
    surfaceContainerHighest = s.surfaceContainerHighest,
    surfaceContainerLow = s.surfaceContainerLow,
    surfaceContainerLowest = s.surfaceContainerLowest,
    primaryFixed = s.primaryFixed,
    primaryFixedDim = s.primaryFixedDim,
    onPrimaryFixed = s.onPrimaryFixed,
    onPrimaryFixedVariant = s.onPrimaryFixedVariant,
    secondaryFixed = s.secondaryFixed,
    secondaryFixedDim = s.secondaryFixedDim,
    onSecondaryFixed = s.onSecondaryFixed,
    onSecondaryFixedVariant = s.onSecondaryFixedVariant,
    tertiaryFixed = s.tertiaryFixed,
    tertiaryFixedDim = s.tertiaryFixedDim,
    onTertiaryFixed = s.onTertiaryFixed,
    onTertiaryFixedVariant = s.onTertiaryFixedVariant,
)

/**
 * Mirror of lightScheme, used by scheme for palettes whose dark flag is set. The two argument
 * lists must stay identical so that the light and dark themes fill the same slots from the same
 * Slots fields.
 */
private fun darkScheme(s: Slots): ColorScheme = darkColorScheme(
    primary = s.primary,
    onPrimary = s.onPrimary,
    primaryContainer = s.primaryContainer,
    onPrimaryContainer = s.onPrimaryContainer,
    inversePrimary = s.inversePrimary,
    secondary = s.secondary,
    onSecondary = s.onSecondary,
    secondaryContainer = s.secondaryContainer,
    onSecondaryContainer = s.onSecondaryContainer,
    tertiary = s.tertiary,
    onTertiary = s.onTertiary,
    tertiaryContainer = s.tertiaryContainer,
    onTertiaryContainer = s.onTertiaryContainer,
    background = s.background,
    onBackground = s.onBackground,
    surface = s.surface,
    onSurface = s.onSurface,
    surfaceVariant = s.surfaceVariant,
    onSurfaceVariant = s.onSurfaceVariant,
    surfaceTint = s.surfaceTint,
    inverseSurface = s.inverseSurface,
    inverseOnSurface = s.inverseOnSurface,
    error = s.error,
    onError = s.onError,
    errorContainer = s.errorContainer,
    onErrorContainer = s.onErrorContainer,
    outline = s.outline,
    outlineVariant = s.outlineVariant,
    scrim = s.scrim,
    surfaceBright = s.surfaceBright,
    surfaceDim = s.surfaceDim,
    surfaceContainer = s.surfaceContainer,
    surfaceContainerHigh = s.surfaceContainerHigh,
    surfaceContainerHighest = s.surfaceContainerHighest,
    surfaceContainerLow = s.surfaceContainerLow,
    surfaceContainerLowest = s.surfaceContainerLowest,
    primaryFixed = s.primaryFixed,
    primaryFixedDim = s.primaryFixedDim,
    onPrimaryFixed = s.onPrimaryFixed,
    onPrimaryFixedVariant = s.onPrimaryFixedVariant,
    secondaryFixed = s.secondaryFixed,
    secondaryFixedDim = s.secondaryFixedDim,
    onSecondaryFixed = s.onSecondaryFixed,
    onSecondaryFixedVariant = s.onSecondaryFixedVariant,
    tertiaryFixed = s.tertiaryFixed,
    tertiaryFixedDim = s.tertiaryFixedDim,
    onTertiaryFixed = s.onTertiaryFixed,
    onTertiaryFixedVariant = s.onTertiaryFixedVariant,
)

/**
 * Root theme wrapper. With no argument it follows the system dark setting, and passing dark
 * explicitly forces one mode for both the palette and the Material colours of everything inside
 * content.
 */
@Composable
fun ValsaLiaTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The raw palette is provided outside MaterialTheme so that content can read palette roles
    // directly through LocalZrPalette, alongside MaterialTheme.colorScheme. Both are chosen from
    // the same dark flag.
    CompositionLocalProvider(LocalZrPalette provides ZrPalette.of(dark)) {
        // zrColorScheme returns one of the two precomputed schemes, so recomposing or switching
        // mode only swaps a reference rather than running scheme again.
        MaterialTheme(
            colorScheme = zrColorScheme(dark),
            content = content,
        )
    }
}

/** The Material [ColorScheme] for [dark]. */
fun zrColorScheme(dark: Boolean): ColorScheme = if (dark) DarkScheme else LightScheme

/** Status/navigation bar icon contrast for [dark]. */
internal fun systemBarsAppearance(dark: Boolean) =
    SystemBarsAppearance(lightStatusBars = !dark, lightNavigationBars = !dark)
