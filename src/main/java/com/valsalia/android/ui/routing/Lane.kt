package com.valsalia.android.ui.routing

/**
 * Entries run top to bottom, so their order and ordinal follow that.
 */
private enum class Lane {
    Top,
    Middle,
    Bottom,
}
