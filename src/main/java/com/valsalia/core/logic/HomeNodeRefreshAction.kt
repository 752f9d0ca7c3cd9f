package com.valsalia.core.logic

/**
 * Every case except Keep carries the fingerprint of the current block, as computed by
 * HomeNodeRefresh.fingerprint.
 */
sealed interface HomeNodeRefreshAction {
    /** Already ours and already current; nothing to write. */
    data object Keep : HomeNodeRefreshAction

    /** Stores whose current passkey predates the fingerprint still hold ours. */
    data class Adopt(val fingerprint: String) : HomeNodeRefreshAction

    /** Recreates a row that was lost while the credential is still held. */
    data class Restore(val fingerprint: String) : HomeNodeRefreshAction

    /** Replaces a stale passkey, or fills an empty store. */
    data class Install(val fingerprint: String) : HomeNodeRefreshAction
}
