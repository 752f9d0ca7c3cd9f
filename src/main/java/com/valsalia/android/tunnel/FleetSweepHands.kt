/*
 * Gathers everything the sweeper acts through as constructor-supplied function values and facts,
 * so it never reaches the clock, coroutines, memory readings, store names or the network directly.
 * Spawned pairs a coroutine job with the function that stops it. Run pairs a sweep id with a
 * suspend function that sweeps given servers and returns a finish. Labels builds spawned-job
 * labels, numbering each pass and watch label by pass.
 */
package com.valsalia.android.tunnel

import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.engines.CarrySweepRun
import com.valsalia.core.engines.NodeCarryNames
import com.valsalia.core.logic.CarrySweepMemoryGuard
import com.valsalia.core.logic.NodeCarryUnit
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import java.time.Instant
import kotlin.time.Duration
import kotlinx.coroutines.Job

/**
 * The sweeper's hands: the functions and facts it works through. [Labels] holds the labels of
 * its jobs.
 */
class FleetSweepHands(
    val clock: () -> Instant,
    val sleep: suspend (Duration) -> Unit,
    val spawn: (String, suspend () -> Unit) -> Spawned,
    val told: (Moved) -> Unit,
    val writes: ((() -> Unit)) -> Unit,
    val footprint: () -> Int,
    val sampleFootprint: () -> Int,
    val ceilings: CarrySweepMemoryGuard.Ceilings,
    val installProbes: () -> Unit,
    val prepareNames: suspend (List<Server>) -> NodeCarryNames.Prepared?,
    val makeRun: (NodeCarryNames.Prepared, Long) -> Run,
    val send: suspend (CarryReportQueue.Batch) -> CarryReportQueue.Sent,
    val signedIn: () -> Boolean,
) {
    /** [cancel] stops the spawned work; [job] is the work itself. */
    class Spawned(val cancel: () -> Unit, val job: Job) {
        /**
         * With only a job given, cancel just cancels that job.
         */
        constructor(job: Job) : this(cancel = { job.cancel() }, job = job)
    }

    /** One whole-fleet sweep and its id. */
    class Run(
        val sweepID: String,
        val run: suspend (
            servers: List<Server>,
            activeServerID: Long,
            reason: String,
            hold: (NodeCarrySweep, List<NodeCarryUnit>) -> Unit,
        ) -> CarrySweepRun.Finish,
    )

    enum class Moved { Memory, Word }

    object Labels {
        const val HOUR = "sweeper hour"
        const val REPORTS = "sweeper reports"
        /**
         * The trailing space separates the number, so pass(3) gives "sweeper pass 3".
         */
        const val PASS = "sweeper pass "
        const val WATCH = "sweeper watch "

        fun pass(pass: Long): String = "$PASS$pass"
        fun watch(pass: Long): String = "$WATCH$pass"

        /**
         * Matches by prefix, so any numbered pass or watch label counts, while HOUR and REPORTS
         * never do.
         */
        fun isPassOrWatch(label: String): Boolean =
            label.startsWith(PASS) || label.startsWith(WATCH)
    }
}
