package com.valsalia.android.carry

import android.os.Debug

/** The :tunnel process's memory footprint in MB: its proportional set size, as the sweep's ceilings count it. */
object TunnelFootprint {
    fun currentMB(): Int = (Debug.getPss() / 1024).toInt()

    /** One reading while a sweep runs; the same measure as [currentMB]. */
    fun sample(): Int = currentMB()
}
