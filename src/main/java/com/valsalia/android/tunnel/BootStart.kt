package com.valsalia.android.tunnel

import android.content.Intent

/**
 * Tells which broadcast started the receiver and whether the current process
 * was started after a force-stop.
 */
object BootStart {

    /**
     * One process start from the history: the process name and whether it
     * followed a force-stop.
     */
    data class Record(val process: String, val forceStopped: Boolean)

    /**
     * Whether the first record for [process] says it followed a force-stop.
     */
    fun forceStoppedIn(records: List<Record>, process: String): Boolean =
        records.find { it.process == process }?.forceStopped == true

    /**
     * Which delivery this is; [word] is used in the log lines.
     */
    enum class Moment(val word: String) {
        Boot("boot"),
        Update("after an update"),
    }

    // Any other action is ignored.
    fun momentOf(action: String?): Moment? = when (action) {
        // BOOT_COMPLETED comes once the phone has finished booting; MY_PACKAGE_REPLACED comes only
        // when this app itself was replaced by an update.
        Intent.ACTION_BOOT_COMPLETED -> Moment.Boot
        Intent.ACTION_MY_PACKAGE_REPLACED -> Moment.Update
        else -> null
    }
}
