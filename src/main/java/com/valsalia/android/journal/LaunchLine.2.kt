package com.valsalia.android.journal

import android.os.Debug
import com.valsalia.core.logic.MemoryFootprint
import java.io.File

/**
 * The process's own memory footprint, rolled up from `/proc/self/smaps_rollup` together with
 * [Debug.getPss].
 */
val appFootprint: MemoryFootprint = MemoryFootprint {
    // Both sources are passed as lambdas, so neither the file nor the PSS is read until rollupMB
    // calls them.
    MemoryFootprint.rollupMB({ File("/proc/self/smaps_rollup").readText() }, { Debug.getPss() })
}

/** How a footprint with no reading describes itself. */
val footprintNotKnown: String = MemoryFootprint { null }.describe()
