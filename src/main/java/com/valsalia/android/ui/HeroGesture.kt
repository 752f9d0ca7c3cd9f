package com.valsalia.android.ui

/** What tapping the connect hero does in the current state. */
enum class HeroGesture {
    /**
     * heroWords only checks for Cancel; every other gesture gets the normal detail line.
     */
    Connect,

    Disconnect,

    /** Cancels the attempt in progress. */
    Cancel,

    /** The tap does nothing. */
    Nothing,
}
