package com.valsalia.android.ui.settings

import com.valsalia.android.ui.secret.SecretTags

/**
 * Shared test tags for the Family screen, its create-invite screen and its
 * delete-member confirmation dialog.
 */
internal object FamilyTags {
    /**
     * Members get per-id tags so each row and its menu are found apart; the menu items themselves
     * carry fixed tags.
     */
    const val SUMMARY = "family-summary"
    const val ADD = "family-add"
    const val ERROR = "family-error"
    const val RETRY = "family-retry"
    const val LOADING = "family-loading"
    const val FOOTER = "family-footer"
    const val NOBODY = "family-nobody"
    fun row(memberId: Long): String = "family-row-$memberId"
    fun menu(memberId: Long): String = "family-menu-$memberId"
    const val MENU_SAFE = "family-menu-safe"
    const val MENU_PAUSE = "family-menu-pause"
    const val MENU_DELETE = "family-menu-delete"

    // The create-invite screen. The code itself is tagged through
    // [SecretTags] rather than a plain string tag.
    const val INVITE_TITLE = "family-invite-title"
    const val INVITE_NAME = "family-invite-name"
    const val INVITE_CREATE = "family-invite-create"
    const val INVITE_MINTING = "family-invite-minting"
    /**
     * Not a const: the invite code is tagged through a SecretTags value, not a plain string.
     */
    val INVITE_CODE = SecretTags("family-invite-code")
    const val INVITE_CODE_FOOTER = "family-invite-code-footer"
    const val INVITE_ERROR = "family-invite-error"
    const val INVITE_DONE = "family-invite-done"
    const val INVITE_CANCEL = "family-invite-cancel"
    // The member-chooser step. A member's tag is built from its id, the
    // same way a row's is.
    const val INVITE_MEMBERS = "family-invite-members"
    /**
     * Built from the member id like row(), so each chooser entry has its own tag.
     */
    fun inviteMember(memberId: Long): String = "family-invite-member-$memberId"
    const val INVITE_MEMBERS_FOOTER = "family-invite-members-footer"
    const val INVITE_SOMEONE_NEW = "family-invite-someone-new"
    const val INVITE_BACK = "family-invite-back"
    const val INVITE_SEND = "family-invite-send"
    const val INVITE_FOOTER = "family-invite-footer"

    // The header's back action.
    const val BACK = "family-back"

    // The remove-member confirmation: dialog buttons.
    const val DELETE_CANCEL = "family-delete-cancel"
    /**
     * Dialog buttons are shared; only the member being removed differs.
     */
    const val DELETE_CONFIRM = "family-delete-confirm"
}
