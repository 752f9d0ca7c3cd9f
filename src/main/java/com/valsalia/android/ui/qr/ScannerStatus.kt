package com.valsalia.android.ui.qr

/** What the scanner is showing right now. */
sealed interface ScannerStatus {
    /** The scanner is starting up. */
    data object Starting : ScannerStatus

    /** Live and looking for a code. */
    data object Scanning : ScannerStatus

    /** Camera permission refused. */
    data object Denied : ScannerStatus

    /** No frame source could be started; [message] says why. */
    data class Unavailable(val message: String) : ScannerStatus
}
