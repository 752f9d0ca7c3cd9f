package com.valsalia.android.ui.settings

/**
 * Fixed copy for the account-code door.
 */
object AccountCodeWords {
    /** Confirm-sheet title. */
    const val ROTATE_TITLE = "Get a new code?"

    /** Confirm-sheet body. */
    const val ROTATE_MESSAGE = "Your current code stops working for signing in. Devices already signed in stay signed in."

    /** The consequence line under the new-code button. */
    const val NEW_CODE_FOOTER = "The old code stops working. Devices already signed in stay signed in."

    /** Header of the signed-in devices section. */
    const val SIGNED_IN = "Already signed in"

    /** Footer of the signed-in devices section. */
    const val SIGNED_IN_FOOTER = "Open one to rename it or sign it out."
}
