package com.valsalia.android.tunnel

import android.os.SystemClock
import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.config.RussianList
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.SplitRoutes
import com.valsalia.core.models.NodeCarrySweep
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TunnelController(
    internal val engine: TunnelEngine,
    private val clock: () -> Long,
    private val russianRouting: () -> RussianRouting,
    private val splitRoutes: () -> SplitRoutes?,
    private val carryMemory: () -> Map<Long, NodeCarrySweep>,
) {
    private val lock = Any()

    @Volatile
    internal var live: Live? = null

    internal val running: Mutex = Mutex()
    /**
     * The value set on the current thread is stored in each new Live as its press.
     */
    private val pressing: ThreadLocal<Press?> = ThreadLocal.withInitial { null }
    private var routingChange = false
    private var touched = false

    // Marks a coroutine that already holds [running], so nested commands do not lock it again.
    private class InCommand : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<InCommand>
    }

    private fun readRouting(who: String): Routing {
        val routing = try {
            russianRouting()
        } catch (e: Exception) {
            Journal.say(
                "ValsaLiaTunnel",
                "$who: russian routing could not be read (${e.javaClass.simpleName}); everything through the VPN",
                5,
            )
            // When the setting itself cannot be read, everything goes through the VPN.
            return Routing.EVERYTHING
        }
        if (!routing.usesList) {
            Journal.say("ValsaLiaTunnel", "$who: russian routing ${routing.rawValue}")
            return Routing(routing, emptyList())
        }
        val routes = try {
            splitRoutes()
        } catch (e: Exception) {
            Journal.say(
                "ValsaLiaTunnel",
                "$who: russian routing ${routing.rawValue}, the list could not be read (${e.javaClass.simpleName})",
                5,
            )
            // When only the list cannot be read, the chosen routing is kept with no prefixes.
            return Routing(routing, emptyList())
        }
        // routes may be null, and the version is logged as "none" then, or when it has none.
        val list = RussianList.union(routes?.groups)
        val version = routes?.version?.let { versionWord(it) } ?: "none"
        Journal.say(
            "ValsaLiaTunnel",
            "$who: russian routing ${routing.rawValue}, list $version, ${list.size} entries",
        )
        return Routing(routing, list)
    }

    private fun logSplit(who: String, plan: TunnelPlan) {
        // The reason is matched by its exact text. Any other or changed wording is logged as
        // no_usable_list.
        val inert = when (plan.splitInertReason) {
            null -> "none"
            "VPN except Russian sites needs Android 13 or newer \u2014 everything is going through the VPN." ->
                "below_android_13"
            TunnelPlan.listRefusedReason(plan.split.routing) -> "refused_by_the_system"
            else -> "no_usable_list"
        }
        Journal.say(
            "ValsaLiaTunnel",
            "$who routes: russian=${plan.russianRouting.rawValue} prefixes=${plan.russianPrefixCount} " +
                "ipv6=${if (plan.ipv6Direct) "direct" else "blocked"} inert=$inert",
        )
    }

    // When the system refuses the interface under the Russian list, the whole tunnel is laid instead.
    private fun <T> establishLaid(
        laid: T,
        planOf: (T) -> TunnelPlan,
        who: String,
        whole: () -> T?,
    ): Pair<T, OnceFd?> {
        val plan = planOf(laid)
        // Only IllegalArgumentException and IllegalStateException from establish() lead to the
        // fallback. Other exceptions reach the caller as they are, and a success returns from
        // inside the try.
        val e: RuntimeException = try {
            return laid to establish(plan)
        } catch (e: IllegalArgumentException) {
            e
        } catch (e: IllegalStateException) {
            e
        }
        // A plan that applied no Russian routes has nothing to drop. The same failure would recur,
        // so the original exception is rethrown, as it is when whole() gives null.
        if (plan.split.applied.isEmpty()) throw e
        val fallback = whole() ?: throw e
        Journal.say(
            "ValsaLiaTunnel",
            "$who: the system refused the interface under the Russian list (${e.javaClass.name}, " +
                "russian=${plan.russianRouting.rawValue} prefixes=${plan.russianPrefixCount}); the whole tunnel instead",
        )
        logSplit(who, planOf(fallback))
        // The whole-tunnel attempt is made only once. If it throws too, that exception reaches the
        // caller.
        return fallback to establish(planOf(fallback))
    }

    private fun bringUp(
        ready: TunnelPlan.Ready,
        started: Long,
        intentMs: Long,
        systemStart: Boolean,
        where: Where,
        whole: () -> TunnelPlan.Ready?,
    ) {
        // This is set even when the connect goes on to fail.
        touched = true
        // Each failure path below undoes this protect() with unprotect().
        engine.protect()
        val establishStart = SystemClock.elapsedRealtime()
        val (laid, fd) = try {
            establishLaid(ready, { it.plan }, "connect server=${ready.plan.serverID}", whole)
        } catch (e: Exception) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect server=${ready.plan.serverID}: establish() threw ${e.javaClass.name}",
            )
            engine.unprotect()
            failConnect("The system refused the tunnel settings.", ready.plan.serverID)
            return
        }
        val plan = laid.plan
        if (fd == null) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect server=${plan.serverID}: establish() returned null (no VPN consent)",
            )
            engine.unprotect()
            failConnect(
                "VPN permission is not granted. Allow ValsaLia to set up a VPN and try again.",
                plan.serverID,
            )
            return
        }
        // This covers establish() alone, including any whole-tunnel fallback.
        val establishMs = SystemClock.elapsedRealtime() - establishStart
        val startError = engine.start(laid.engine, fd)
        if (startError != null) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect server=${plan.serverID}: the engine did not start (${laid.engine.word})",
            )
            // No Live will own this fd, so it is closed here.
            fd.close()
            engine.unprotect()
            failConnect(startRefusal(startError), plan.serverID)
            return
        }
        val up = Live(
            plan.target,
            plan.place,
            plan.name,
            clock(),
            fd,
            laid.engine as? TunnelPlan.Engine.Xray,
            alwaysOnNow(systemStart),
            where.country,
            where.countryCode,
            road = laid.engine.road,
            lockdown = lockdownNow(),
            split = plan.split,
            press = pressing.get(),
        )
        // live is set only after the engine has started on the fd.
        live = up
        Journal.say(
            "ValsaLiaTunnel",
            "connected server=${plan.serverID} intent_ms=$intentMs establish_ms=$establishMs " +
                "total_ms=${SystemClock.elapsedRealtime() - started} engine=${up.engine}",
        )
        sayIfWaiting(up)
        publish(connectedState(up))
    }

    private fun switchTo(
        old: Live,
        ready: TunnelPlan.Ready,
        started: Long,
        intentMs: Long,
        systemStart: Boolean,
        where: Where,
        whole: () -> TunnelPlan.Ready?,
    ) {
        touched = true
        // protect() is called only for a live with a home session. Its unprotect() or
        // endHomeSession() below follows the same check.
        if (old.home != null) engine.protect()
        val xray = old.xray
        // An xray engine is stopped before the new interface is laid; AmneziaWG only after.
        val stopFirst = xray != null
        if (stopFirst && engine.stop() != null) {
            Log.w("ValsaLiaTunnel", "switch: the engine reported an error on stop")
        }
        val establishStart = SystemClock.elapsedRealtime()
        // The "returned null" text is checked again below to pick the permission message. After an
        // exception the requested plan stands in for the laid one.
        val (laid, fd, failure) = try {
            val pair = establishLaid(ready, { it.plan }, "switch server=${old.serverID}->${ready.plan.serverID}", whole)
            Triple(pair.first, pair.second, "returned null")
        } catch (e: Exception) {
            Triple(ready, null, "threw ${e.javaClass.name}")
        }
        val plan = laid.plan
        val establishMs = SystemClock.elapsedRealtime() - establishStart
        if (fd == null) {
            // While routing is changing, a failed switch drops the connection instead of keeping
            // the old one. The last argument is true only when the old AmneziaWG device was never
            // stopped.
            if (routingChange) {
                Journal.say(
                    "ValsaLiaTunnel",
                    "switch server=${old.serverID}->${plan.serverID} failed: establish() $failure",
                )
                dropLive(
                    old,
                    if (failure == "returned null") {
                        "VPN permission is not granted. Allow ValsaLia to set up a VPN and try again."
                    } else {
                        "The system refused the tunnel settings."
                    },
                    plan.target,
                    xray == null,
                )
                return
            }
            if (xray == null) {
                if (old.home != null) engine.unprotect()
                Journal.say(
                    "ValsaLiaTunnel",
                    "switch server=${old.serverID}->${plan.serverID} failed: establish() $failure" +
                        "; the AmneziaWG device never stopped total_ms=${SystemClock.elapsedRealtime() - started}",
                )
                publish(liveState(old, switchNotice(plan.place)))
                return
            }
            // The restarted xray engine reuses the old fd. If that start fails, the old connection
            // is torn down fully and live is cleared.
            if (engine.start(xray, old.fd) != null) {
                old.fd.close()
                live = null
                engine.unprotect()
                Journal.say(
                    "ValsaLiaTunnel",
                    "switch server=${old.serverID}->${plan.serverID} failed: establish() $failure" +
                        ", and the engine did not come back on the old fd",
                )
                publish(
                    TunnelState.Error(
                        "Could not switch servers, and the previous connection was lost.",
                        plan.serverID,
                        clock(),
                    ),
                )
                return
            }
            Journal.say(
                "ValsaLiaTunnel",
                "switch server=${old.serverID}->${plan.serverID} failed: establish() $failure" +
                    "; the engine is back on the old fd total_ms=${SystemClock.elapsedRealtime() - started}",
            )
            publish(liveState(old, switchNotice(plan.place)))
            return
        }
        // AmneziaWG is stopped only now that the new fd exists, so a failed establish never
        // interrupts it.
        if (!stopFirst && engine.stop() != null) {
            Log.w("ValsaLiaTunnel", "switch: the engine reported an error on stop")
        }
        val startError = engine.start(laid.engine, fd)
        // The old fd and any home session are released whether or not the new engine started. The
        // old engine is no longer running on them either way.
        old.fd.close()
        if (old.home != null) endHomeSession()
        if (startError != null) {
            fd.close()
            live = null
            engine.unprotect()
            Journal.say(
                "ValsaLiaTunnel",
                "switch server=${old.serverID}->${plan.serverID} failed: the engine did not start on the new fd",
            )
            publish(TunnelState.Error(startRefusal(startError), plan.serverID, clock()))
            return
        }
        val up = Live(
            plan.target,
            plan.place,
            plan.name,
            clock(),
            fd,
            laid.engine as? TunnelPlan.Engine.Xray,
            alwaysOnNow(systemStart),
            where.country,
            where.countryCode,
            road = laid.engine.road,
            lockdown = lockdownNow(),
            split = plan.split,
            press = pressing.get(),
        )
        live = up
        val order = if (stopFirst) "stop_first" else "establish_first"
        Journal.say(
            "ValsaLiaTunnel",
            "switched server=${old.serverID}->${plan.serverID} order=$order intent_ms=$intentMs " +
                "establish_ms=$establishMs total_ms=${SystemClock.elapsedRealtime() - started} " +
                "engine=${old.engine}->${up.engine}",
        )
        sayIfWaiting(up)
        publish(connectedState(up))
    }

    /**
     * Without an ASN there is nothing to look up. A failed read gives null, so planning proceeds
     * as before a sweep, but cancellation is rethrown.
     */
    private fun readCarryMemory(word: String, serverID: Long, asn: Long?): NodeCarrySweep? {
        if (asn == null) return null
        return try {
            carryMemory()[asn]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Journal.say(
                "ValsaLiaTunnel",
                "$word server=$serverID: the carry memory did not read (${e.javaClass.simpleName}); the plan before a sweep",
            )
            null
        }
    }

    /**
     * Cancellation passes through. Any other exception is logged and replaced by the value from
     * instead.
     */
    private fun <T> guarded(run: FleetRun, what: String, instead: (Exception) -> T, block: () -> T): T =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the $what hand failed unexpectedly (${e.javaClass.name})",
            )
            instead(e)
        }

    /**
     * Each teardown step is caught on its own, so one throwing does not skip the rest. The Error
     * always gets published.
     */
    internal fun failedFailing(run: FleetRun, face: String) {
        try {
            endRun(run, "the walk failed")
        } catch (e: Exception) {
            Log.w("ValsaLiaTunnel", "recover: end the walk threw ${e.javaClass.name}")
        }
        // The tunnel is torn down only if the current live belongs to this very run, compared by
        // identity.
        val up = live?.takeIf { it.fleet === run }
        if (up != null) {
            try {
                engine.stop()
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: stop threw ${e.javaClass.name}")
            }
            try {
                up.fd.close()
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: close threw ${e.javaClass.name}")
            }
            live = null
            try {
                engine.unprotect()
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: unprotect threw ${e.javaClass.name}")
            }
        }
        // The run's own fatal message takes precedence over face.
        publish(
            TunnelState.Error(
                run.fatal ?: face,
                run.target,
                clock(),
                null,
                FleetAiWalk.EndKind.Failed.word,
            ),
        )
    }

    /**
     * The Mutex is not reentrant, so a nested command that locked [running] again would wait on
     * itself forever. A coroutine already marked with InCommand runs the block directly.
     */
    private suspend fun <T> underRunning(block: () -> T): T {
        if (coroutineContext[InCommand] != null) return block()
        return running.withLock { block() }
    }
}
