package com.valsalia.android.ui.sites

import androidx.compose.ui.graphics.Color

/** A band's caption color and bar fill. */
internal data class BarColors(val text: Color, val fill: Color)
