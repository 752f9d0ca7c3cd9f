package com.valsalia.android.store

/** What one Keystore refusal reported. */
class KeystoreVerdict(
    val transient: Boolean,
    val code: Int,
    /** Whether the failure was a system-side one. */
    val system: Boolean = false,
)
