package com.valsalia.android.ui.settings

/**
 * The words of the screen that adds a family member.
 */
object FamilyAddWords {
    const val SOMEONE_NEW = "Someone new"

    /** What adding them does, said before the button that does it. */
    const val EXPLANATION = "Creates a member of your family with a code of their own. " +
        "Every device signed in with it belongs to them. You can leave the name empty and change it later."

    /**
     * Marked optional because EXPLANATION promises an empty name is allowed and changeable later.
     */
    const val NAME = "Name (optional)"

    /** The button that creates the member's code. */
    const val CREATE = "Create their code"

    /** The footer that follows the button. */
    const val CODE_FOOTER = "When they sign in with no device on their account yet, that device normally gets a code of its own " +
        "and this one stops working. You can reset their code under Family any time."

    /** The footer under the existing members. */
    const val MEMBERS_FOOTER = "Open them to make a new code. The old one stops working; devices they already signed in stay signed in."

    /**
     * Heads the existing-members list, which MEMBERS_FOOTER follows.
     */
    const val MEMBERS = "Already in your family"
    const val SEND = "Send to them"
}
