/*
 * Keeps a watch armed or released on request: follow(true) calls arm() and re-arms every rearmMs
 * through schedule, each run scheduling the next, while follow(false) closes the pending timer and
 * calls disarm. Repeated calls with the same wish are ignored.
 */
package com.valsalia.android.tunnel

import com.valsalia.android.journal.Journal

class WatchFollows(
    private val arm: () -> Boolean,
    private val disarm: () -> Unit,
    private val schedule: (delay: Long, run: () -> Unit) -> AutoCloseable,
    private val rearmMs: Long = TunnelWatch.REARM_MS,
    /** Куда писать сообщения; по умолчанию в журнал. */
    private val say: (String) -> Unit = { Journal.say("ValsaLiaTunnel", it) },
) {
    var armed: Boolean = false
        private set

    private var followed = false

    private var timer: AutoCloseable? = null

    fun follow(wanted: Boolean) {
        // The first call always acts, even follow(false), because followed starts false.
        if (followed && wanted == armed) return
        followed = true
        armed = wanted
        timer?.close()
        timer = null
        if (wanted) {
            say("the watch is armed: a death the system does not answer brings the tunnel back within about a minute")
            pushOut()
        } else {
            disarm()
            say("the watch is let go")
        }
    }

    /**
     * Снова взвести страж через [arm] и запланировать следующий взвод через [rearmMs].
     */
    private fun pushOut() {
        // A run that fires after follow(false) finds armed false and ends the chain.
        if (!armed) return
        if (!arm()) say("the watch could not be pushed out")
        timer = schedule(rearmMs) {
            timer = null
            pushOut()
        }
    }
}
