@file:JvmName("AccessBannerFaceKt")

package com.valsalia.android.ui.access

import androidx.compose.ui.graphics.Color
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.core.models.AccessState
import com.valsalia.core.models.AccessStatus
import java.time.Instant

/** The palette colour each tone is painted with. */
internal fun accessTint(tone: AccessTone, p: ZrPalette): Color = when (tone) {
    AccessTone.Warning -> p.orange
    AccessTone.Accent -> p.accent
}

/**
 * Everything the access banner says, resolved for one snapshot at one instant.
 *
 * `null` when the status isn't worth showing.
 */
internal fun accessBannerFace(status: AccessStatus, now: Instant): AccessBannerFace? {
    // Filtered before anything is resolved, so an unshowable status never reaches the fallback
    // lines below.
    if (!status.isWorthShowing) return null
    // Glyph, tint, detail and title all use this same now, so the banner never mixes two instants.
    val state = status.effectiveState(now)
    val glyph = when (state) {
        AccessState.Paused -> AccessGlyph.Pause
        AccessState.Expired -> AccessGlyph.Hourglass
        AccessState.Active -> AccessGlyph.Clock
    }
    val tone = when (state) {
        AccessState.Paused, AccessState.Expired -> AccessTone.Warning
        // An active status that is ending soon takes the warning tint shared with paused and
        // expired.
        AccessState.Active -> if (status.isEndingSoon(now)) AccessTone.Warning else AccessTone.Accent
    }
    // Without a subtitle from the status, fall back to a fixed line for the effective state.
    val detail = status.subtitle(now)
        ?: when (state) {
            AccessState.Paused -> "Switched off by whoever invited you."
            AccessState.Expired -> "Your devices are kept — as soon as access is extended, everything works again."
            AccessState.Active -> null
        }
    return AccessBannerFace(glyph = glyph, tone = tone, title = status.title(now), detail = detail)
}
