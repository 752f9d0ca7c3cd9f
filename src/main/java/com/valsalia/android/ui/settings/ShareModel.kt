package com.valsalia.android.ui.settings

/** The text sent along with an invite code from the share-code sheet. */
fun shareMessage(code: String): String =
    "Your ValsaLia invite code: $code. Open the ValsaLia app and enter it under “Have a code” — it gives you an account of your own."
