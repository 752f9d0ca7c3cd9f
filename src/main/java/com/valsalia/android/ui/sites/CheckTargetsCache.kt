package com.valsalia.android.ui.sites

/** The cached target list, one entry per server. */
interface CheckTargetsCache {
    /**
     * Null means this server has no stored list, and callers must handle that.
     */
    fun read(serverID: Long): CachedTargets?

    fun write(serverID: Long, value: CachedTargets)

    /** Erase every list. */
    fun clear()
}
