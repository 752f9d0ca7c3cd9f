package com.valsalia.android.ui.theme

/**
 * The icon-luminance the system status/navigation bars should use for the current
 * theme: dark icons on a light scheme, light icons on a dark one. No Compose/platform
 * imports — cheap to unit test.
 */
internal data class SystemBarsAppearance(val lightStatusBars: Boolean, val lightNavigationBars: Boolean)
