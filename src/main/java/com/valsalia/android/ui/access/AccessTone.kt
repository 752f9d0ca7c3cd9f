package com.valsalia.android.ui.access

/** The banner's colour weight. The caller resolves it against the active palette. */
enum class AccessTone { Accent, Warning }
