/*
 * Fixed string names for parts of the devices screen, plus two builders that append a device id so
 * each row and revoke control gets its own name.
 */
package com.valsalia.android.ui.settings

/**
 * Stable identifiers for the devices screen, kept in one place.
 */
object DevicesTags {
    const val ERROR = "devices-error"
    const val LOADING = "devices-loading"
    const val RETRY = "devices-retry"
    const val SIGN_INS = "devices-sign-ins"
    const val REVOKE_ALL = "devices-revoke-all"
    const val REVOKE_ALL_CONFIRM = "devices-revoke-all-confirm"
    const val REVOKE_ALL_CANCEL = "devices-revoke-all-cancel"
    const val THIS_DEVICE = "devices-this-device"
    const val RENAME_FIELD = "devices-rename-field"
    const val RENAME_SAVE = "devices-rename-save"
    const val RENAME_CANCEL = "devices-rename-cancel"
    const val REVOKE_CONFIRM = "devices-revoke-confirm"
    const val REVOKE_CANCEL = "devices-revoke-cancel"
    const val BACK = "devices-back"

    /**
     * For example, row(7) yields "devices-row-7", and revoke(7) yields "devices-revoke-7".
     */
    fun row(id: Long) = "devices-row-$id"

    fun revoke(id: Long) = "devices-revoke-$id"
}
