package com.valsalia.android.ui

/**
 * Stable accessibility ids for the sign-in screen's controls. Kept in a value-only file so tests
 * can read them without loading any composables.
 */
object SignInTags {
    /**
     * Tests locate controls by these exact strings, so each value must stay unique and unchanged.
     */
    const val EMAIL = "signin-email"
    const val PASSWORD = "signin-password"
    const val CODE = "signin-code"
    const val TERMS_LINK = "signin-terms"
    const val PRIVACY_LINK = "signin-privacy"
    const val FORGOT_PASSWORD = "signin-forgot-password"
    /** The scan action. */
    const val SCAN = "signin-scan"
    /** The scan glyph image. */
    const val SCAN_GLYPH = "signin-scan-glyph"
    /** The invite-claim flow's mode link and account fields. */
    const val INVITE_CREATE = "signin-invite-create"
    /**
     * Kept apart from EMAIL and PASSWORD so invite fields are never confused with sign-in fields.
     */
    const val INVITE_EMAIL = "signin-invite-email"
    const val INVITE_PASSWORD = "signin-invite-password"
    const val INVITE_PASSWORD_HINT = "signin-invite-password-hint"
    /** The brand mark image. */
    const val MARK = "signin-mark"
    /** The revoked-mode action. */
    const val REVOKED = "signin-revoked"
}
