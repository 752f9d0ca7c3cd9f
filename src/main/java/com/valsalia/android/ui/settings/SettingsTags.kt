/*
 * Gathers the string tags the Settings hub attaches to its parts, one constant per element, so
 * screen code and lookups share the same text.
 */
package com.valsalia.android.ui.settings

/** Stable test / semantics tags for the Settings hub. */
object SettingsTags {
    /**
     * Lookups match a tag's exact text, so changing a value here moves every match that goes
     * through the constant.
     */
    const val BACK: String = "settings-back"
    const val NAME: String = "settings-name"
    const val SUBTITLE: String = "settings-subtitle"
    const val EDIT: String = "settings-edit"
    const val VERSION: String = "settings-version"
    const val STATUS: String = "settings-status"
    const val RETRY: String = "settings-retry"
    const val DEVICES: String = "settings-devices"
    const val TRAFFIC: String = "settings-traffic"
    const val FAMILY: String = "settings-family"
    const val YOUR_CODE: String = "settings-your-code"
    const val PRIVACY: String = "settings-privacy"
    /**
     * These three values start with sign-out rather than settings-, so a search by the settings-
     * prefix misses them.
     */
    const val LOG_OUT: String = "sign-out"
    const val DELETE: String = "settings-delete-account"
    const val LOG_OUT_CONFIRM: String = "sign-out-confirm"
    const val LOG_OUT_CANCEL: String = "sign-out-cancel"
    /**
     * The delete-account confirm and cancel tags likewise drop the settings- prefix.
     */
    const val DELETE_CONFIRM: String = "delete-account-confirm"
    const val DELETE_CANCEL: String = "delete-account-cancel"
    const val RESEND: String = "settings-resend"
    const val CANCEL_EMAIL_CHANGE: String = "settings-cancel-email-change"
    const val RESEND_MESSAGE: String = "settings-resend-message"
    const val CANCEL_EMAIL_CHANGE_ERROR: String = "settings-cancel-email-change-error"
    const val SIGN_OUT_ERROR: String = "settings-sign-out-error"
    const val DELETE_ERROR: String = "settings-delete-error"
    const val PROFILE_ERROR: String = "settings-profile-error"
    const val ACCOUNT_TYPE: String = "settings-account-type"
    const val FEEDBACK: String = "settings-feedback"
    const val SUPPORT: String = "settings-support"
    const val SUPPORT_ADDRESS: String = "settings-support-address"
    const val TERMS: String = "settings-terms"
    const val PRIVACY_POLICY: String = "settings-privacy-policy"
    /**
     * Both chevron tags carry no section prefix at all.
     */
    const val BACK_CHEVRON: String = "back-chevron"
    const val ROW_CHEVRON: String = "row-chevron"
    const val DELETING: String = "settings-deleting"
}
