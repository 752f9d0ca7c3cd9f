/*
 * Keeps the profile screen's element tags as compile-time string constants, so code that sets a
 * tag and code that finds an element by it share one name instead of repeating a literal. The
 * values are plain strings with no behaviour, and changing one changes what every lookup by that
 * tag will match.
 */
package com.valsalia.android.ui.settings

/**
 * Test tags for the profile screen: the `profile-` prefix with the
 * kebab-case name as the suffix.
 */
object ProfileTags {
    const val NAME = "profile-name"
    const val BACK = "profile-back"
    const val NAME_FIELD = "profile-name-field"
    const val CHANGE_NAME = "profile-change-name"
    const val EMAIL = "profile-email"
    const val CHANGE_EMAIL = "profile-change-email"
    const val EMAIL_FIELD = "profile-email-field"
    const val PASSWORD = "profile-password"
    const val CHANGE_PASSWORD = "profile-change-password"
    const val CURRENT_PASSWORD = "profile-current-password"
    const val NEW_PASSWORD = "profile-new-password"
    const val REPEAT_PASSWORD = "profile-repeat-password"
    const val MISMATCH = "profile-mismatch"
    const val SET_UP_SIGN_IN = "profile-set-up-sign-in"
    const val ERROR = "profile-error"
    const val FOOTER = "profile-footer"
    const val SHEET_TITLE = "profile-sheet-title"
    const val SHEET_FOOTER = "profile-sheet-footer"
    const val CANCEL = "profile-cancel"
    const val SAVE = "profile-save"
    const val SAVING = "profile-saving"
}
