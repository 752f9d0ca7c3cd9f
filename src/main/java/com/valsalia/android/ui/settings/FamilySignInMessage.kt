package com.valsalia.android.ui.settings

import com.valsalia.android.ui.secret.signInMessage

/** The sign-in message written out for one code. */
internal object FamilySignInMessage : (String) -> String {
    /**
     * Object form of signInMessage, passable wherever a (String) -> String fits.
     */
    override fun invoke(code: String): String = signInMessage(code)
}
