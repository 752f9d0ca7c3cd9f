package com.valsalia.android.ui.settings

/**
 * A line in the sheet: its [kind] and its [text].
 */
data class SheetLine(val kind: SheetLineKind, val text: String)
