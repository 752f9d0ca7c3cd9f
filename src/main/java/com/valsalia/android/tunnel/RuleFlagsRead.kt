package com.valsalia.android.tunnel

import java.util.concurrent.RejectedExecutionException

// The cached flags and the wait on the background read that fills them: the cache is written only
// on the main queue, and a rule that wants the switch before the read lands waits for that read and
// decides on what it wrote rather than on a fixture of its own.
class RuleFlagsRead(
    private val read: () -> RuleFlags,
    private val work: (Runnable) -> Unit,
    private val main: (Runnable) -> Unit,
    private val onRead: () -> Unit,
    private val warn: (String) -> Unit,
) {
    /**
     * Volatile so readers off the main queue see the latest write.
     */
    @Volatile
    var flags: RuleFlags? = null
        private set

    private val waiting = mutableListOf<() -> Unit>()

    val awaited: Boolean get() = waiting.isNotEmpty()

    fun readAgain(then: (() -> Unit)? = null) {
        // If work rejects the task, the flags and the queued waiters stay as they were and then
        // never runs.
        try {
            work(
                Runnable {
                    // A read that throws becomes NOTHING, so waiters still run and decide on
                    // nothing wanted.
                    val fresh = try {
                        read()
                    } catch (e: Throwable) {
                        warn("auto-connect: the switch could not be read (${e::class.java.simpleName}); nothing wanted")
                        RuleFlags.NOTHING
                    }
                    // The flags land, then the waiters run, then onRead, then the caller's then.
                    main(Runnable {
                        flags = fresh
                        // Copied and cleared before running, so the list is not changed while it
                        // is iterated.
                        val settled = waiting.toList()
                        waiting.clear()
                        settled.forEach { it() }
                        onRead()
                        then?.invoke()
                    })
                },
            )
        } catch (_: RejectedExecutionException) {
            // a pool told to go away went away; the gates have what they had
        }
    }

    fun whenRead(block: () -> Unit) {
        // Once flags exist the block runs at once on the calling thread; before that it waits for
        // the first landed read.
        if (flags != null) block() else waiting.add(block)
    }

    fun verdict(disclosureAccepted: () -> Boolean, tunnelLive: Boolean): AutoConnect.Verdict {
        val flags = flags ?: run {
            // asked before the first read landed
            warn("auto-connect: the rule asked before its flags are read; nothing dialled")
            return AutoConnect.Verdict.Off
        }
        return flags.verdict(disclosureAccepted, tunnelLive)
    }

    // Null until the read has landed: nothing is asked of credentials off a guess.
    fun start(): AutoConnect.Start? = flags?.start

    // Flags not yet read count as held.
    fun heldForARetry(): Boolean = flags?.held ?: true

    // The later of the floor a surface has already reached and the generation the flags were
    // read at.
    fun pressGeneration(floor: Long?): Long =
        maxOf(floor ?: 0L, flags?.holdGeneration ?: 0L)
}
