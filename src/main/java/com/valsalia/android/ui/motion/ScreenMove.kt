package com.valsalia.android.ui.motion

/** Which way a screen-to-screen transition moves. */
enum class ScreenMove {
    Push,
    Pop,
    /**
     * The trailing comma lets new directions be appended without editing this line.
     */
    None,
}
