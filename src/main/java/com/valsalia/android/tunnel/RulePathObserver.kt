package com.valsalia.android.tunnel

import android.os.FileObserver

/** Watches a path, given by name, via FileObserver.
 *
 * The callback runs on FileObserver's own thread.
 */
class RulePathObserver(
    mask: Int,
    private val heard: (path: String?) -> Unit,
    path: String,
) : FileObserver(path, mask) {

    /**
     * The event kind is dropped, so [heard] sees only the path, which may be null.
     */
    override fun onEvent(event: Int, path: String?) = heard(path)
}
