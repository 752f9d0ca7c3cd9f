package com.valsalia.android.tunnel

import com.valsalia.android.journal.Journal
import java.util.concurrent.CountDownLatch

/**
 * Writes and lets go of the auto-connect hold, always on the lane given by [queue].
 *
 * Written against CLOSURES, not against the seam or the store.
 */
class HoldWrites(
    private val queue: (Runnable) -> Boolean,
    private val inSection: (generation: Long, body: () -> Unit) -> Boolean,
    private val write: () -> Boolean,
    private val letGoWrite: (Long) -> Boolean,
    private val say: (String) -> Unit = { Journal.say("ValsaLiaTunnel", it) },
    private val written: () -> Unit = {},
) {
    /**
     * Queues [letGoWrite] for [generation]. [written] is called ONLY when [letGoWrite] reports
     * that this act let the hold go.
     */
    fun letGo(generation: Long) {
        // The result of queue is not looked at here; nothing waits on this write.
        queue(
            Runnable {
                try {
                    // A throw is caught here, so it never escapes onto the queue's lane. The
                    // journal gets only its class name.
                    if (letGoWrite(generation)) {
                        say("access: a press — the starts nobody pressed go back to the switch")
                        written()
                    }
                } catch (error: Exception) {
                    say("access: the hold could not be let go (${error::class.java.simpleName})")
                }
            },
        )
    }

    /**
     * Queues a write of the hold. [written] is called ONLY when [write] reports that it wrote.
     */
    fun holdNow(why: String) {
        queue(
            Runnable {
                try {
                    if (write()) {
                        say("auto-connect: held until a press — $why")
                        written()
                    }
                } catch (error: Exception) {
                    say("auto-connect: the hold could not be written (${error::class.java.simpleName})")
                }
            },
        )
    }

    /**
     * Park a hold for [atGeneration]. Returns a latch counted down once the queued write has run,
     * or null when the generation has moved on.
     */
    fun hold(atGeneration: Long, why: String): CountDownLatch? {
        val imprint = CountDownLatch(1)
        // When inSection returns false, null is returned and the latch is never handed out.
        val held = inSection(atGeneration) {
            val posted = queue(
                Runnable {
                    try {
                        if (write()) {
                            say("auto-connect: held until a press — $why")
                            written()
                        }
                    } catch (error: Exception) {
                        say("auto-connect: the hold could not be written (${error::class.java.simpleName})")
                    } finally {
                        // The latch is counted down whether write returns true, returns false or
                        // throws, so a waiter is not left hanging once the task has run.
                        imprint.countDown()
                    }
                },
            )
            // A refused post never runs, so the latch is released here.
            if (!posted) imprint.countDown()
        }
        if (!held) {
            say("auto-connect: not held ($why) — a command came after it")
            return null
        }
        // The latch may already be at zero here, if the write has run or the post was refused.
        return imprint
    }
}
