package com.valsalia.android.surfaces

/** The tile after a press: what to do about a failure it is still owed. */
enum class TileAfter {
    /**
     * Nothing when no failure is owed, OpenApp while still listening, and Notice otherwise.
     */
    Nothing, OpenApp, Notice
}
