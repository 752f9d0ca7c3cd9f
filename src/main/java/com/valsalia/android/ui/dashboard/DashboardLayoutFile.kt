/*
 * Keeps the dashboard layout as JSON in one file, falling back to DashboardLayout.default when the
 * file is missing or will not decode. A write goes to a sibling file with a .next suffix that is
 * then renamed over the target.
 */
package com.valsalia.android.ui.dashboard

import android.util.Log
import com.valsalia.core.coreJson
import com.valsalia.core.logic.DashboardLayout
import java.io.File

class DashboardLayoutFile(
    private val file: File,
) {
    /**
     * The phone's remembered layout, else the default.
     */
    fun read(): DashboardLayout {
        if (!file.exists()) return DashboardLayout.default
        return try {
            coreJson.decodeFromString(DashboardLayout.serializer(), file.readText())
        } catch (e: Exception) {
            Log.w(TAG, "dashboard: the layout did not read (${e.javaClass.simpleName}); the default stands")
            DashboardLayout.default
        }
    }

    /** Write the layout through a side file renamed into place; a failed write is logged. */
    fun write(layout: DashboardLayout) {
        try {
            val next = File(file.parentFile, "${file.name}.next")
            next.writeText(coreJson.encodeToString(DashboardLayout.serializer(), layout))
            // When the rename fails, the side file is deleted so no stray .next file remains
            // beside the layout.
            if (!next.renameTo(file)) {
                next.delete()
                Log.w(TAG, "dashboard: the layout could not be put in place")
            }
        } catch (e: Exception) {
            Log.w(TAG, "dashboard: the layout could not be written (${e.javaClass.simpleName})")
        }
    }

    companion object {
        const val NAME = "dashboard-layout.json"
        private const val TAG = "ValsaLiaUI"
    }
}
