package com.valsalia.android.ui.settings

/** English wording shared across Add's pages. */
internal object AddWords {
    // Add's Done.
    const val DONE = "Done"

    /** The title "Add a device" and its line. */
    const val ADD_A_DEVICE = "Add a device"
    const val ADD_A_DEVICE_LINE = "Sign in on your other device"

    /**
     * Shown only when more than one audience is offered.
     */
    const val QUESTION = "Whose device is it?"

    const val TITLE = "Add"
}
