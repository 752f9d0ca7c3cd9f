package com.valsalia.android.ui.motion

/**
 * The full screen itself repositioning: stepping deeper slides forwards, coming back out slides
 * backwards. Moves between destinations of the same depth simply cut; see [mainScreenMove].
 */
enum class ScreenMove {
    Push,
    Pop,

    /** Lateral moves and unclassified transitions cut, they do not slide. */
    None,
}
