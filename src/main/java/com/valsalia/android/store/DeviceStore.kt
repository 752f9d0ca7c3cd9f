package com.valsalia.android.store

import android.os.Build
import android.security.KeyStoreException

/**
 * Reads the Keystore verdict off a cause chain (KeyStoreException
 * carries it only on API 33+). Follows at most 16 causes; null when
 * none is a KeyStoreException or the API level is too old.
 */
fun keystoreVerdict(e: Throwable): KeystoreVerdict? {
    // The verdict fields of KeyStoreException exist only from API 33, so older devices always get
    // null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
    var t: Throwable? = e
    var hops = 0
    // The 16-hop cap ends the walk even when causes form a loop.
    while (t != null && hops < 16) {
        if (t is android.security.KeyStoreException) {
            return KeystoreVerdict(
                transient = t.isTransientFailure,
                code = t.numericErrorCode,
                system = t.isSystemError,
            )
        }
        t = t.cause
        hops++
    }
    return null
}
