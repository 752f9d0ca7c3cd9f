package com.valsalia.android.ui.settings

/** The pages of the Add flow. */
internal enum class AddPage {
    /** The question Add asks when more than one audience is offered; otherwise not a root. */
    Question,

    /** "My other device" — the code and how to use it. */
    Mine,

    /** "A family member". */
    Family,

    /** "Someone else". */
    SomeoneElse,

    /** Devices. Never a root. */
    Devices,

    /** Sign-in history. Never a root. */
    SignInHistory,

    /** One existing family member. Never a root. */
    FamilyMember,
}
