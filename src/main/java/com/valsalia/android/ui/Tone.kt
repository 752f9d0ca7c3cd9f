package com.valsalia.android.ui

/**
 * The colour state of the status rails.
 */
enum class Tone {
    /**
     * Reordering entries changes each ordinal, so keep this order stable.
     */
    Idle,

    Busy,

    Up,

    Failed,

    Warning,
}
