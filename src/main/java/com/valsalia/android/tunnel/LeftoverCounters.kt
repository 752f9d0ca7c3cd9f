package com.valsalia.android.tunnel

import java.io.File

/**
 * Removes the counters file and any temporaries of it left in the directory the counters are
 * kept in, returning the names that were actually deleted.
 */
object LeftoverCounters {

    const val FILE_NAME = "session-counters.json"
    private const val TEMP_SUFFIX = ".tmp"

    fun remove(dir: File): List<String> {
        // File.list() returns null when dir is not a readable directory, and then nothing is
        // removed.
        val names = dir.list() ?: return emptyList()
        // Names whose delete fails drop out, for example "session-counters.json.1.tmp".
        return names
            .filter { it == FILE_NAME || (it.startsWith("$FILE_NAME.") && it.endsWith(TEMP_SUFFIX)) }
            .filter { File(dir, it).delete() }
    }
}
