package com.valsalia.android.tunnel

import android.os.FileObserver

import java.io.File

/** Watches one file via FileObserver.
 *
 * The callback runs on FileObserver's own thread.
 */
class RuleFileObserver(
    file: File,
    mask: Int,
    private val heard: (path: String?) -> Unit,
) : FileObserver(file, mask) {

    /**
     * The event kind is dropped, so every event in the mask reaches [heard] alike, and the path
     * may be null.
     */
    override fun onEvent(event: Int, path: String?) = heard(path)
}
