package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.models.PublicPlace
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ties one sweep to the live fleet run or AI session, and keeps the host's road watch held by
 * exactly one owner at a time.
 */
class TunnelController internal constructor(
    internal val host: TunnelHost,
    private val scope: CoroutineScope,
    private val sweep: SessionSweepHands?,
) {
    @Volatile
    internal var ai: AiSession? = null

    @Volatile
    internal var fleetRun: FleetRun? = null

    // The sweep or AI session the host's road watch is currently held for.
    private var roadHolder: Any? = null

    @Volatile
    private var sweepRoadGone = false

    private val lastMade = AtomicReference<TunnelSweepSeam.Made?>(null)

    private class OperatorHeard(
        val place: PublicPlace,
        val asn: Long,
        val ask: Long
    )

    private fun startSweep(run: FleetRun) {
        if (!getSweeps()) return
        val sweep = this.sweep ?: return
        // A stop can land while the sweep is being made or started, so run.ended is checked again
        // after each of those steps.
        if (run.ended) return

        // An AI session that already runs a sweep keeps it: the run only borrows it.
        val sweeping = run.ai?.sweeping
        if (sweeping != null) {
            // A stopped sweep is not lent out; the run then goes without one.
            if (sweeping.isStopped) return
            try {
                sweeping.sweeper.sessionMoved(run.serverID)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's session moved failed unexpectedly (${e.javaClass.name})")
            }
            run.sweeping = sweeping
            // The run ended while borrowing, so the shared sweep is stopped rather than left
            // running under a dead run.
            if (run.ended) {
                sweeping.stop("a stop was asked")
                return
            }
            Journal.say(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the AI session's sweep goes on under this node — spared from now"
            )
            return
        }

        val made: TunnelSweepSeam.Made? = try {
            sweep.made { line -> sweepTape(line) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the sweep's hands could not be made (${e.javaClass.name})")
            null
        }
        // When making fails, the run goes on without a sweep.
        if (made == null) return

        if (run.ended) {
            try {
                made.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's close failed unexpectedly (${e.javaClass.name})")
            }
            return
        }

        // Only the newest Made is kept open; any earlier one is closed here.
        val previous = lastMade.getAndSet(made)
        if (previous != null) {
            try {
                previous.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's close failed unexpectedly (${e.javaClass.name})")
            }
        }

        // Filled only after the RunSweep is built, so the ask seam can reach the sweep it belongs
        // to; until then askOperator gets null.
        val holder = AtomicReference<RunSweep?>(null)
        val session = run.ai
        // A run without an AI session asks the provider through its own seam.
        val ownAsk = if (session == null) {
            ProviderAsk { why, settle, roadAsk -> askOperator(holder.get(), why, settle, roadAsk) }
        } else {
            null
        }

        val started: RunSweep? = try {
            val sweeper = FleetCarrySweeper(
                made.store,
                made.hands,
                run.serverID,
                { line -> sweepTape(line) },
                made.networkType,
                { why ->
                    if (!sweepRoadGone) {
                        if (session != null) {
                            session.ask?.ask(why, Duration.ZERO)
                        } else {
                            ownAsk?.ask(why, Duration.ZERO)
                        }
                    }
                },
                { end -> if (session != null) aiPassEnded(session, end) },
                sweep.heard,
            )
            val runSweep = RunSweep(run.serverID, made, sweeper, ownAsk)
            holder.set(runSweep)
            runSweep.sweeper.start()
            runSweep
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the sweep did not start (${e.javaClass.name})")
            // The sweep may already be built when start throws, so it is stopped rather than left
            // behind.
            holder.get()?.stop("its start failed")
            sweepTape("carry: the sweep in the extension did not start (${e.javaClass.simpleName}) — the session goes on without it")
            null
        }
        if (started == null) return

        run.sweeping = started
        session?.sweeping = started
        if (run.ended) {
            started.stop("a stop was asked")
            return
        }
        // A run-owned sweep holds the road watch itself; with a session, the session holds it, and
        // it is not taken twice.
        if (session == null) {
            watchTheRoad(started)
        } else if (roadHolder !== session) {
            watchTheRoad(session)
        }
        if (session != null) {
            // An operator heard before the road last moved is stale and not handed on.
            val heard = session.heard
            if (heard != null && heard.ask >= session.roadAsk) {
                try {
                    started.sweeper.providerAnswered(heard.place, heard.asn, heard.ask)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("ValsaLiaTunnel", "carry: the sweep's provider answered failed unexpectedly (${e.javaClass.name})")
                }
            }
        }
        Journal.say(
            "ValsaLiaTunnel",
            "fleet server=${run.serverID}: the fleet's sweep is up under this session — this node spared"
        )
    }

    private fun endSweep(run: FleetRun, why: String) {
        val sweeping = run.sweeping ?: return
        run.sweeping = null
        val session = run.ai
        // The session keeps a different sweep it may have moved on to.
        if (session != null && session.sweeping === sweeping) session.sweeping = null
        // With an AI session, the session holds the road watch, so ending the run's sweep must not
        // let it go.
        settleSweep(sweeping, run.serverID, why, run.ai == null)
    }

    // Stops the sweep and waits up to the settle limit for it to finish before going on.
    private fun settleSweep(s: RunSweep, node: Long, why: String, unwatch: Boolean = true) {
        s.stop(why)
        // A sweep's own limit wins; the default applies only when there are no sweep hands.
        val settleLimit = if (sweep != null) sweep.settleLimit else SWEEP_SETTLE_LIMIT
        val settled = try {
            // Blocks the calling thread for up to settleLimit.
            runBlocking {
                withTimeoutOrNull(settleLimit) {
                    s.awaitSettled()
                    true
                }
            } == true
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=$node: the sweep's settle failed unexpectedly (${e.javaClass.name})")
            false
        }
        if (!settled) {
            sweepTape("carry: the sweep in the extension did not settle within $settleLimit — the stop is said all the same")
        }
        if (unwatch) unwatchTheRoad(s)
    }

    private fun watchTheRoad(holder: Any) {
        roadHolder = holder
        host.sweepSession(true)
    }

    private fun unwatchTheRoad(holder: Any) {
        // Only the current holder can release the watch, so a stale holder cannot switch it off.
        if (roadHolder !== holder) return
        roadHolder = null
        // When an AI session lets go, a live run-owned sweep takes the road watch over.
        val run = fleetRun?.takeIf { holder is AiSession && it.ai == null && !it.ended }
        val next = run?.sweeping?.takeIf { !it.isStopped }
        if (next != null) {
            watchTheRoad(next)
            return
        }
        host.sweepSession(false)
    }

    private val sweepNow: RunSweep?
        get() = fleetRun?.sweeping ?: ai?.sweeping

    fun sweepRoad(seed: Boolean, lost: Boolean = false) {
        // A session that comes up without a road has nothing to ask about.
        if (seed && lost) return
        // Set before any ask, so sweeper asks made from here on see the new road state.
        sweepRoadGone = lost
        val why = if (seed) "the session came up" else "the road moved"

        val session = this.ai?.takeIf { it.ask != null && !it.ended }
        if (session != null) {
            val ask = session.ask ?: return
            // A null retire leaves nothing to ask about.
            val roadAsk = ask.retire() ?: return
            // On seed nothing moved, so roadAsk is kept and the sweep is not told.
            if (!seed) {
                session.roadAsk = roadAsk
                val sweeping = session.sweeping?.takeIf { !it.isStopped }
                if (sweeping != null) {
                    try {
                        sweeping.sweeper.roadMoved(roadAsk)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("ValsaLiaTunnel", "carry: the sweep's road moved failed unexpectedly (${e.javaClass.name})")
                    }
                }
            }
            // With the road lost, the retire and the move still happen but no new ask is sent.
            if (!lost) ask.ask(why, PROVIDER_ASK_SETTLE, roadAsk)
            return
        }

        // Without a usable AI session, the live sweep, the run's first, asks the provider itself.
        val sweeping = sweepNow?.takeIf { !it.isStopped } ?: return
        val roadAsk = sweeping.retire() ?: return
        if (!seed) {
            try {
                sweeping.sweeper.roadMoved(roadAsk)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's road moved failed unexpectedly (${e.javaClass.name})")
            }
        }
        if (!lost) sweeping.ask(why, PROVIDER_ASK_SETTLE, roadAsk)
    }

    fun carryRefresh(because: String, answer: (String?) -> Unit) {
        // The answer is given once: by the refresh, or with null when the job ends without one.
        val answered = AtomicBoolean(false)
        val once: (String?) -> Unit = { s ->
            if (answered.compareAndSet(false, true)) answer(s)
        }
        scope.launch(CoroutineName("carry refresh")) {
            once(sweepRefresh(because))
        }.invokeOnCompletion { once(null) }
    }

    /**
     * Returns null when no sweep is up or the refresh failed; the journal line is written in every
     * case.
     */
    internal fun sweepRefresh(because: String): String? {
        val sweeping = sweepNow?.takeIf { !it.isStopped }
        var answer: String? = null
        if (sweeping != null) {
            try {
                answer = sweeping.sweeper.refresh(because)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's Refresh failed unexpectedly (${e.javaClass.name})")
            }
        }
        Journal.say(
            "ValsaLiaTunnel",
            "carry: a Refresh handed over by the app ($because) — " +
                (answer ?: if (sweeping == null) "no sweep is up in the extension" else "the sweep did not answer")
        )
        return answer
    }
}
