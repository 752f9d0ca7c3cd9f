/*
 * Holds the test tag strings for the member screen, shared by the composables that set them and
 * the tests that find nodes by them. Most are fixed strings. switchOff and device build a separate
 * tag for each device by appending its id, and NEW_CODE is a SecretTags built from a prefix.
 */
package com.valsalia.android.ui.settings

import com.valsalia.android.ui.secret.SecretTags

/**
 * The member screen's test tags.
 */
internal object MemberTags {
    const val TITLE = "member-title"
    const val BACK = "member-back"
    const val NAME = "member-name"
    const val EMAIL = "member-email"
    const val INVITED = "member-invited"

    const val RENAME_TITLE = "member-rename-title"
    const val RENAME_FIELD = "member-rename-field"
    const val RENAME_SAVE = "member-rename-save"
    const val RENAME_CANCEL = "member-rename-cancel"

    const val SAFE = "member-safe"
    const val PAUSED = "member-paused"
    const val ACTIVITY = "member-activity"
    const val NO_DEVICES = "member-no-devices"

    /**
     * For example, id 7 gives "member-switch-off-7", so each device's control can be found on its
     * own.
     */
    fun switchOff(id: Long) = "member-switch-off-$id"
    const val SWITCH_OFF_CONFIRM = "member-switch-off-confirm"
    const val SWITCH_OFF_CANCEL = "member-switch-off-cancel"

    const val RESET = "member-reset"
    const val RESET_CONFIRM = "member-reset-confirm"
    const val RESET_CANCEL = "member-reset-cancel"

    const val NEW_CODE_HEADER = "member-new-code-header"
    const val NEW_CODE_DONE = "member-new-code-done"
    /**
     * A val and not a const, because SecretTags is an object built when MemberTags is initialised.
     */
    val NEW_CODE: SecretTags = SecretTags("member-new-code")

    const val TRAFFIC = "member-traffic"

    const val DELETE = "member-delete"
    const val DELETE_CONFIRM = "member-delete-confirm"
    const val DELETE_CANCEL = "member-delete-cancel"
    const val DELETING = "member-deleting"
    const val ERROR = "member-error"

    fun device(id: Long) = "member-device-$id"
}
