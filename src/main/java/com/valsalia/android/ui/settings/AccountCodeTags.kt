package com.valsalia.android.ui.settings

import com.valsalia.android.ui.secret.SecretTags

/**
 * Stable `testTag` hooks for the account-code door.
 */
object AccountCodeTags {
    /** Header back. */
    const val BACK = "account-code-back"

    /** The reason line. */
    const val REASON = "account-code-reason"

    /** "Get a new code". */
    const val NEW_CODE = "account-code-new"

    /** The consequence line under the new-code button. */
    const val NEW_CODE_FOOTER = "account-code-new-footer"

    /** "Try again" on a load failure. */
    const val TRY_AGAIN = "account-code-try-again"

    /** Shown when the code cannot be offered. */
    const val UNAVAILABLE = "account-code-unavailable"

    /** The progress line. */
    const val LOADING = "account-code-loading"

    /** The signed-in section footer. */
    const val SIGNED_IN_FOOTER = "account-code-signed-in-footer"

    /** One signed-in device row; append the id. */
    fun signedIn(id: Long) = "account-code-device-$id"

    /** The rotation confirm's destructive action. */
    const val ROTATE_CONFIRM = "account-code-rotate-confirm"

    /** The rotation confirm's dismissal. */
    const val ROTATE_CANCEL = "account-code-rotate-cancel"

    /** The code message surface. */
    val SECRET = SecretTags("account-code")
}
