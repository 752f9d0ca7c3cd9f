package com.valsalia.android.update

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The running update runs, one per id. Starting a new run for an id cancels the run that was
 * already registered for it.
 */
class JobRuns {
    private val runs = ConcurrentHashMap<Int, Job>()

    /**
     * Starts [run] on [scope], replacing and cancelling any run already active for [id], and
     * reports completion at most once:
     *  - finished normally while still registered → [finished] fires;
     *  - cancelled or failed, or already replaced or [stop]ped → silence.
     */
    fun start(
        id: Int,
        scope: CoroutineScope,
        run: suspend () -> Unit,
        finished: () -> Unit,
    ): Job {
        // LAZY start lets the completion handler and the map entry exist before the body runs.
        // Otherwise a run that ends at once could finish unregistered, miss finished and leave a
        // dead job in the map.
        val job = scope.launch(start = CoroutineStart.LAZY) { run() }
        job.invokeOnCompletion { error ->
            // Only the run still registered for this id may report its end.
            if (runs.remove(id, job) && error == null) finished()
        }
        // The replaced job is cancelled only after this one is registered, so its own handler's
        // remove(id, old) fails and it stays silent.
        runs.put(id, job)?.cancel()
        job.start()
        return job
    }

    /**
     * [start], keeping the outcome of [run] and handing [finished] whether that outcome asks
     * for a reschedule.
     */
    fun startAsking(
        id: Int,
        scope: CoroutineScope,
        run: suspend () -> AutoUpdateOutcome,
        finished: (reschedule: Boolean) -> Unit,
    ): Job {
        // The result is set inside the coroutine and read in the completion handler, which may run
        // on another thread.
        val result = AtomicReference<AutoUpdateOutcome?>(null)
        return start(
            id = id,
            scope = scope,
            run = { result.set(run()) },
            finished = { finished(UpdateJobs.wantsReschedule(result.get())) },
        )
    }

    /** Cancels the run for [id]; a stopped run reports no completion. */
    fun stop(id: Int) {
        // Removing before cancelling makes the handler's remove(id, job) fail, so finished never
        // fires.
        runs.remove(id)?.cancel()
    }
}
