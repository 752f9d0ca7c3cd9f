package com.valsalia.android.ui.access

/** The banner glyph. The caller maps it to a concrete drawable. */
enum class AccessGlyph { Clock, Hourglass, Pause }
