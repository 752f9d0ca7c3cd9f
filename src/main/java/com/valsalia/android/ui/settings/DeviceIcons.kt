package com.valsalia.android.ui.settings

import com.valsalia.android.R

/**
 * The kind names [DeviceGlyph] answers, as the drawable that draws them.
 * Anything unknown falls back to the desktop glyph.
 */
fun deviceIcon(symbol: String): Int = when (symbol) {
    "iphone", "smartphone" -> R.drawable.ic_ms_mobile
    "ipad" -> R.drawable.ic_ms_tablet_mac
    "laptopcomputer" -> R.drawable.ic_ms_laptop_mac
    "appletv" -> R.drawable.ic_ms_tv
    else -> R.drawable.ic_ms_desktop_mac
}
