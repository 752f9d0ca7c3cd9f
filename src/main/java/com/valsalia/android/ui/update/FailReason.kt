package com.valsalia.android.ui.update

/// Why an update did not complete — said plainly in the update line.
enum class FailReason {
    /// The update did not download.
    Download,

    /// The downloaded file does not match this release.
    Mismatch,
}
