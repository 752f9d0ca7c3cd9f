package com.valsalia.android.carry

import android.app.Application
import android.os.Build
import com.valsalia.gocore.GoRuntimeFence

object TunnelProcess {

    /** Source of the process name; tests can replace it through nameForTest. */
    @Volatile
    private var name: () -> String? = ::currentName

    fun nameForTest(source: (() -> String?)?) {
        name = source ?: ::currentName
    }

    /**
     * The refusal note when this process is NOT :tunnel, null when it is.
     * what names the refused thing for the message.
     */
    fun refusal(what: String): String? {
        // Any RuntimeException from the name source counts as an unreadable name, which refuses
        // rather than allows.
        val current: String? = try { name() } catch (e: RuntimeException) { null }
        // Matches names like "app.id:tunnel"; the main process "app.id" and "app.id:tunnel2" are
        // both refused.
        if (current != null && current.endsWith(":tunnel")) return null
        return "$what belongs in the :tunnel process alone, in every build; refused here: " +
            (if (current == null) "its name could not be read" else "it is not the :tunnel process")
    }

    private fun currentName(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // No Application.getProcessName before API 28: read it from /proc/self.
            GoRuntimeFence.processNameFromProcSelf()
        }
}
