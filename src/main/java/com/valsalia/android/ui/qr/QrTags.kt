package com.valsalia.android.ui.qr

/** Test tags for the scanner screen. */
object QrTags {
    /**
     * Tests find nodes by these strings, so renaming one breaks them.
     */
    const val CANCEL = "qr-cancel"
    const val ENTER_CODE = "qr-enter-code"
    const val STATUS = "qr-status"
}
