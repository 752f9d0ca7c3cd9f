package com.valsalia.android.tunnel

/**
 * Progress of a data transfer: the running bytes after [ms].
 *
 * [known] false means the total is not known yet.
 */
data class TransferProgress(val bytes: Long, val ms: Long, val known: Boolean = true)
