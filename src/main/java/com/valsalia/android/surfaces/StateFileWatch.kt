package com.valsalia.android.surfaces

import android.os.FileObserver

import java.io.File

/**
 * Calls [onChange] whenever the tunnel-state file in [dir] is written or
 * renamed into place, instead of asking again on a timer.
 */
class StateFileWatch(dir: File, private val onChange: () -> Unit) : AutoCloseable {

    private val observer = object : FileObserver(
        dir.path,
        MOVED_TO or CLOSE_WRITE,
    ) {
        override fun onEvent(event: Int, path: String?) {
            // The path is relative to the watched directory, so only the bare file name is
            // compared.
            if (path == "tunnel-state.json") onChange()
        }
    }

    init {
        observer.startWatching()
    }

    override fun close() = observer.stopWatching()
}
