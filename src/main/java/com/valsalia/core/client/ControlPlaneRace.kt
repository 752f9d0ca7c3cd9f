package com.valsalia.core.client

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Staggers probes across candidates. Candidates are pre-ordered best-first; one is "in service"
 * when its [probe] returns true, and the first in-service answer wins.
 *
 * The FIRST candidate probes immediately, the rest wait `stagger * i`; the whole race shares one
 * `budget`, so a mostly-dead set still settles (a routing answer or nothing) in about one budget.
 * The losers are cancelled.
 *
 * **Grace-finish:** when [grace] is non-zero, a candidate that reported [finishing] when it
 * started probing is allowed to keep running for up to [grace] after the budget, so it can still
 * win. All other candidates are cancelled at the budget, so the race stays bounded.
 *
 * **Stagger clamp:** `stagger * i` is re-fitted so the last candidate is asked no later than
 * `budget - answerMargin`, leaving that margin for its answer to come back before the budget.
 */
class ControlPlaneRace {

    suspend fun win(
        among: List<CentralCandidate>,
        stagger: Duration = 200.milliseconds,
        budget: Duration = 2500.milliseconds,
        grace: Duration = Duration.ZERO,
        finishing: (CentralCandidate) -> Boolean = { false },
        probe: suspend (CentralCandidate) -> Boolean,
    ): CentralCandidate? {
        if (among.isEmpty()) return null
        // Re-fit the stagger so every candidate is asked before the wall-clock budget.
        val fittedStagger = fitting(stagger, budget, among.size)

        // finishAllowed[i]: candidate i reported finishing and is allowed to grace-finish.
        val finishAllowed = Array(among.size) { AtomicBoolean(false) }

        return coroutineScope {
            val winner = CompletableDeferred<CentralCandidate?>()
            val jobs = among.mapIndexed { i, central ->
                launch {
                    if (i > 0) delay(fittedStagger * i)   // later candidates wait their turn
                    // The flag is read by the deadline coroutine, so it is kept atomic. It is set
                    // only if probing starts before the budget.
                    if (grace > Duration.ZERO && finishing(central)) finishAllowed[i].set(true)
                    val ok = try {
                        probe(central)
                    } catch (ce: kotlinx.coroutines.CancellationException) {
                        throw ce                          // loser cancelled — honor structured concurrency
                    } catch (_: Exception) {
                        false
                    }
                    // Only the first complete takes effect. Later successes, and the deadline's
                    // null, are ignored.
                    if (ok) winner.complete(central)      // first in-service answer wins
                }
            }
            // Deadline: at `budget`, cancel the candidates not allowed to finish; let the others
            // join within `grace` (grace==0 ⇒ fall to null). Anything still running after that is
            // cancelled once the race settles.
            val deadline = launch {
                delay(budget)
                if (grace > Duration.ZERO) {
                    // A candidate still in its stagger delay at the budget never set its flag, so
                    // it is cancelled here too.
                    val finishing = jobs.mapIndexedNotNull { i, job ->
                        if (finishAllowed[i].get()) job else { job.cancel(); null }
                    }
                    withTimeoutOrNull(grace) { finishing.joinAll() }   // a finisher may still win
                }
                winner.complete(null)                     // nothing answered in time / all dead
            }
            val result = winner.await()
            deadline.cancel()
            // The scope waits for every child, so the losers must be cancelled or the race would
            // not return.
            jobs.forEach { it.cancel() }                  // cancel the still-probing losers
            result
        }
    }

    private companion object {
        /**
         * Margin at the end of the budget reserved for a probe's answer to come back, so the
         * last candidate is still asked early enough for that answer to land before the budget.
         */
        val answerMargin: Duration = 1.seconds

        /** Smallest inter-candidate gap — keeps a degenerate budget from zeroing the stagger. */
        val staggerFloor: Duration = 20.milliseconds

        /**
         * Clamp [stagger] so even the `candidates - 1`-th candidate starts no later than
         * [budget] minus the answer margin; always keeps a small floor, and leaves the caller's
         * stagger untouched for a single candidate or when the budget doesn't exceed the margin.
         */
        fun fitting(stagger: Duration, budget: Duration, candidates: Int): Duration {
            val intervals = candidates - 1                // stagger intervals for the last candidate
            // The stagger is returned without the floor.
            if (intervals <= 0 || budget <= answerMargin) return stagger
            // Spreads the window before the margin evenly. With budget 2500 ms and 16 candidates,
            // 1500 ms / 15 = 100 ms, so the last candidate starts at 1500 ms.
            val fit = (budget - answerMargin) / intervals    // spread the probe window evenly
            // The floor can push late starts past budget minus margin. With 100 candidates, 1500
            // ms / 99 ≈ 15 ms rises to 20 ms, so the last starts at 1980 ms.
            return maxOf(staggerFloor, minOf(stagger, fit))
        }
    }
}
