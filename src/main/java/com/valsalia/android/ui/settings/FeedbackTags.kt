package com.valsalia.android.ui.settings

/**
 * The Feedback screen's test tags.
 */
internal object FeedbackTags {
    /**
     * Every value here starts with feedback-, which keeps these tags apart from other screens'
     * tags such as those in MemberTags.
     */
    const val BACK = "feedback-back"

    /** The message field. */
    const val TEXT = "feedback-text"

    /** The grey line under the message field. */
    const val MESSAGE_FOOTER = "feedback-message-footer"

    /** The contact field. */
    const val CONTACT = "feedback-contact"

    /** The grey line under the contact field. */
    const val CONTACT_FOOTER = "feedback-contact-footer"

    /** The Send button. */
    const val SEND = "feedback-send"

    /** The Sending label. */
    const val SENDING = "feedback-sending"

    /** The result the sender can read. */
    const val RECEIVED = "feedback-received"

    const val RECEIVED_LINE = "feedback-received-line"

    const val ERROR = "feedback-error"

    /** The Done button. */
    const val DONE = "feedback-done"
}
