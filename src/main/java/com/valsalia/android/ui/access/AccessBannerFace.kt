package com.valsalia.android.ui.access

import androidx.compose.runtime.Stable

/**
 * What the access banner shows for one snapshot at one instant: its glyph, tint, title and
 * subtitle, resolved as a unit.
 */
@Stable
internal data class AccessBannerFace(
    val glyph: AccessGlyph,
    val tone: AccessTone,
    val title: String,
    val detail: String?,
)
