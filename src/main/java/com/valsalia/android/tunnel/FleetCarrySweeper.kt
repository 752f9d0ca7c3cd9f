package com.valsalia.android.tunnel

import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.logic.CarrySweepMemoryGuard
import com.valsalia.core.logic.CarrySweepOutcome
import com.valsalia.core.logic.CarryWork
import com.valsalia.core.logic.FleetSweepSchedule
import com.valsalia.core.logic.NodeCarryMemory
import com.valsalia.core.logic.NodeCarryUnit
import com.valsalia.core.logic.NodeSweepPolicy
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.TunnelCarrySweep
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.isActive

/**
 * Runs [FleetSweepSchedule]'s decisions. When and whether to sweep is the schedule's job; this owns
 * what the schedule does not see — the pass that is running, the cut sweep owed to a carrying
 * session, and the hour look.
 *
 * Everything down-tunnel is injected through [FleetSweepHands].
 */
class FleetCarrySweeper internal constructor(
    internal val store: FleetSweepStore,
    internal val hands: FleetSweepHands,
    sessionNode: Long,
    internal val say: (String) -> Unit,
    internal val networkType: () -> String,
    /** Asked when the schedule wants the provider's answer. */
    private val askProvider: (why: String) -> Unit,
    /** Told how each pass ended. */
    private val passEnded: (FleetSweepSchedule.PassEnd) -> Unit,
    /** Overhears every word the sweeper is given. */
    private val heard: ((Word) -> Unit)? = null,
) {
    /** A word given to the sweeper, as passed to `heard`. */
    sealed interface Word {
        /** A schedule event, as it is about to be fed. */
        data class Event(val event: FleetSweepSchedule.Event) : Word

        /** A session move; the schedule takes no event for it. */
        data class SessionMoved(val node: Long) : Word
    }

    internal var sessionNode = sessionNode
    private var word: Boolean? = null
    internal val lock = Any()

    private val schedule = FleetSweepSchedule()
    private var place: PublicPlace? = null
    private var running: Running? = null
    /** What carrying sessions found unmeasured in the last sweep, by AS. */
    internal val cuts = HashMap<Long, Cut>()
    private var hourly: FleetSweepHands.Spawned? = null
    private var hearing = false
    private var stopped = false
    internal var epoch: Long = 0

    /**
     * A cancelled wait returns normally instead of throwing into the queue.
     */
    internal val reports = CarryReportQueue(
        send = hands.send,
        canReport = { store.resourceChecks },
        signedIn = { hands.signedIn() },
        note = say,
        spawn = { block -> hands.spawn("sweeper reports", block).job },
        wait = { try { hands.sleep(it) } catch (_: CancellationException) {} },
    )

    fun start() {
        synchronized(lock) { epoch = store.carryMemoryEpoch }
        hands.installProbes()
        store.tunnelCarrySweep = null
        synchronized(lock) { hearing = true }
        // The timer holds only a weak reference, so it does not keep the sweeper alive. It stops
        // once the sweeper is gone.
        val weak = WeakReference(this)
        val timer = hands.spawn("sweeper hour") {
            while (coroutineContext.isActive) {
                hands.sleep(hourLookEvery)
                // Checked again after the sleep, so a cancel that lands during the sleep feeds
                // nothing.
                if (!coroutineContext.isActive) break
                weak.get()?.feed(FleetSweepSchedule.Event.HourLooked) ?: break
            }
        }
        // Stopped while the timer was being taken: a timer started now would outlive the tunnel,
        // so it is cancelled where it stands.
        val stoppedMeanwhile = synchronized(lock) {
            if (stopped) true else { hourly = timer; false }
        }
        if (stoppedMeanwhile) {
            timer.cancel()
            synchronized(lock) { hearing = false }
            return
        }
        // A session word given before hearing was set is replayed now. Without this, a session
        // reported early would never reach the schedule.
        sessionWordMoved()
    }

    /** Tells the schedule to stop, cancels the hour look and flushes the reports. */
    fun stop(why: String) {
        feed(FleetSweepSchedule.Event.Stop)
        // The Stop event is fed before stopped is set. The timer is taken and cleared under the
        // lock, so only one caller cancels it.
        val timer = synchronized(lock) { stopped = true; hearing = false; hourly.also { hourly = null } }
        timer?.cancel()
        reports.flush()
    }

    fun session(carrying: Boolean) {
        // The word is kept even while not hearing, so that start can replay it later.
        val hearing = synchronized(lock) { word = carrying; hearing }
        if (hearing) feed(FleetSweepSchedule.Event.Session(carrying))
    }

    fun providerFailed(ask: Long) {
        feed(FleetSweepSchedule.Event.ProviderFailed(ask))
    }

    fun providerAnswered(found: PublicPlace, asn: Long, ask: Long) {
        feed(FleetSweepSchedule.Event.ProviderAnswered(asn, ask), found)
    }

    /** The road moved; the place the provider gave is dropped. */
    fun roadMoved(ask: Long) {
        feed(FleetSweepSchedule.Event.RoadMoved(ask))
    }

    /** Only overheard; the schedule takes no event for it. */
    fun sessionMoved(to: Long) {
        heard?.invoke(Word.SessionMoved(to))
        synchronized(lock) { sessionNode = to }
    }

    /**
     * "Sweep again now". Returns a line saying what was done.
     */
    fun refresh(because: String): String {
        // The epoch is read again before the feed, so a cut taken during it carries the store's
        // current epoch.
        synchronized(lock) { epoch = store.carryMemoryEpoch }
        // Only the first act decides the line. If there are no acts, the answer is "held".
        val asked = feed(FleetSweepSchedule.Event.Refresh(because)).firstOrNull() ?: return "held"
        return when (asked) {
            is FleetSweepSchedule.Act.Start -> "measuring"
            is FleetSweepSchedule.Act.AskProvider -> "asking the provider first"
            is FleetSweepSchedule.Act.Cancel -> "measuring once the pass in flight has given way"
            is FleetSweepSchedule.Act.Say -> "held: ${asked.line}"
        }
    }

    private fun sessionWordMoved() {
        val word = synchronized(lock) { word }
        if (word != null) feed(FleetSweepSchedule.Event.Session(word))
    }

    /**
     * The one path every event takes. What to do is decided under the lock; the lines, the cancel
     * and the provider asks are done after it is let go.
     */
    internal fun feed(event: FleetSweepSchedule.Event, place: PublicPlace? = null): List<FleetSweepSchedule.Act> {
        heard?.invoke(Word.Event(event))
        // The store's read sits outside the lock.
        val stored = store.loadNodeCarrySweep()
        val last = stored?.let { NodeSweepPolicy.Last(it.startedAt, it.asn) }
        var handed: CarryWork? = null
        var started: PassStart? = null
        var cancelled: FleetSweepHands.Spawned? = null
        val acts = synchronized(lock) {
            // A carrying session takes the picture of the last sweep, once.
            if (event is FleetSweepSchedule.Event.Session && event.carrying) handed = takeThePicture(stored)
            val acts = schedule.step(event, last, hands.clock())
            if (event is FleetSweepSchedule.Event.ProviderAnswered) {
                // Only the answer to the ask on the schedule's road is kept.
                if (schedule.takes(event.ask)) this.place = place
            } else if (event is FleetSweepSchedule.Event.RoadMoved) {
                this.place = null
            }
            for (act in acts) {
                when (act) {
                    is FleetSweepSchedule.Act.Start -> {
                        // Pass numbers start at 1 and only grow, so ended and cancel can tell a
                        // stale pass from the current one.
                        val pass = ++passes
                        // The origin and the road ask are fixed when the pass starts. A place
                        // dropped or replaced later does not change a pass already in flight.
                        val origin = PhoneOrigin.from(this.place)
                        val ask = schedule.roadAsk
                        val weak = WeakReference(this)
                        // A pass ends either by its task completing or by its end being reported
                        // first; the flag lets only one of them through.
                        val ending = AtomicBoolean(false)
                        val task = hands.spawn(FleetSweepHands.Labels.pass(pass)) {
                            weak.get()?.sweep(pass, act.reason, act.asn, origin, ask, ending)
                        }
                        // The previous running entry is overwritten here. Its task is cancelled
                        // only through a Cancel act.
                        running = Running(pass, task)
                        started = PassStart(pass, task, ending)
                    }
                    is FleetSweepSchedule.Act.Cancel -> cancelled = running?.task
                    is FleetSweepSchedule.Act.AskProvider, is FleetSweepSchedule.Act.Say -> Unit
                }
            }
            acts
        }
        handed?.let {
            say("carry: the last sweep on AS${it.asn} left ${it.remaining.size} nodes " +
                "unmeasured — this session finishes them")
        }
        started?.let { watch(it) }
        // The cancel happens outside the lock, after the new pass, if any, is being watched.
        cancelled?.cancel()
        for (act in acts) {
            when (act) {
                is FleetSweepSchedule.Act.Say -> say(act.line)
                is FleetSweepSchedule.Act.Cancel -> say("carry: stopped in the extension — ${act.why}")
                is FleetSweepSchedule.Act.AskProvider -> askProvider(act.why)
                is FleetSweepSchedule.Act.Start -> Unit
            }
        }
        return acts
    }

    /**
     * One pass: measures the list's nodes for [asn] (only those a carrying session left unmeasured,
     * when it left a cut for this provider), files each settled unit in the carry memory, reports it
     * to Central and keeps the word of the sweep for the app. Its end reaches [ended] once, through
     * [ending]; a pass that never starts reports no end of its own.
     */
    internal suspend fun sweep(pass: Long, reason: String, asn: Long, origin: PhoneOrigin?, ask: Long, ending: AtomicBoolean) {
        val startedAt = hands.clock()
        val epoch = synchronized(lock) { epoch }
        val cut = synchronized(lock) { cuts.remove(asn) }?.takeIf { it.epoch == epoch }
        val servers = store.cachedServers.filter { cut == null || it.id in cut.work.remaining }
        if (servers.isEmpty()) return say("carry: nothing to measure — the node list has not arrived yet")
        val startMB = hands.footprint()
        val verdict = CarrySweepMemoryGuard.start(startMB, hands.ceilings)
        if (verdict is CarrySweepMemoryGuard.Verdict.Refuse) return say("carry: not started — ${verdict.reason}")
        val prepared = hands.prepareNames(servers) ?: return
        if (!onItsRoad(ask)) return say("carry: not started — the road moved while the pass was getting ready")
        val run = hands.makeRun(prepared, asn)
        val type = networkType()
        val state = FleetSweepPass().also { it.peakMB = startMB }
        val active = synchronized(lock) { sessionNode }
        reports.newSweep()
        say("carry: measuring — $reason")
        fun end(cutShort: Boolean, measuredNothing: Boolean) {
            if (ending.compareAndSet(false, true)) {
                ended(pass, FleetSweepSchedule.PassEnd(startedAt, asn, cutShort, measuredNothing, cut != null && state.announced.isNotEmpty()))
            }
        }
        fun keep(units: List<NodeCarryUnit>, width: Long?) {
            if (units.isEmpty()) return
            val batch = NodeCarryMemory.Batch(asn, units, type, reason, width, epoch)
            synchronized(state.lock) { state.announced += units.map { it.serverID } }
            hands.writes {
                when (store.fileCarryUnits(listOf(batch), hands.clock())) {
                    is CarryMemoryStore.CarryFiling.Filed -> hands.told(FleetSweepHands.Moved.Memory)
                    CarryMemoryStore.CarryFiling.Stale -> synchronized(state.lock) { state.stale = true }
                    CarryMemoryStore.CarryFiling.Failed -> synchronized(state.lock) { state.unfiled += batch }
                }
                store.noteNodeCarryAsked(units.map { it.serverID }.distinct(), asn, hands.clock(), epoch)
                reports.enqueueAll(units, run.sweepID, type, origin)
                reports.flush()
            }
        }
        fun word(sweep: NodeCarrySweep?, running: Boolean, evidence: Boolean) {
            val at = hands.clock()
            if (!synchronized(state.lock) { state.gate.admit(at, force = !running) }) return
            hands.writes {
                if (store.storeTunnelCarrySweep(TunnelCarrySweep(sweep, running, null, evidence, epoch, at), epoch)) {
                    hands.told(FleetSweepHands.Moved.Word)
                }
            }
        }
        val finish = try {
            run.run(servers, active, reason) { picture, units ->
                keep(units, picture.width)
                word(cut?.picture?.writing(picture) ?: picture, running = true, evidence = false)
                val mb = hands.sampleFootprint()
                synchronized(state.lock) { state.peakMB = maxOf(state.peakMB, mb) }
                if (!CarrySweepMemoryGuard.keepsGoing(mb, hands.ceilings)) {
                    cancel(pass, "the extension holds $mb MB, over the sweep's ${hands.ceilings.stopMB} MB")
                }
            }
        } catch (stopped: CancellationException) {
            end(cutShort = true, measuredNothing = state.announced.isEmpty())
            throw stopped
        }
        keep(finish.closing.release, finish.sweep.width)
        reports.enqueueAll(finish.closing.unanswered, run.sweepID, type, origin)
        reports.flush()
        val sweep = (cut?.picture?.writing(finish.sweep) ?: finish.sweep).stamping(reason)
        hands.writes { store.saveNodeCarrySweep(sweep, epoch) }
        word(sweep, running = false, evidence = finish.outcome == CarrySweepOutcome.Evidence)
        val seconds = java.time.Duration.between(startedAt, hands.clock()).seconds.toInt()
        say(CarrySweepMemoryGuard.line(startMB, state.peakMB, seconds))
        end(cutShort = false, measuredNothing = finish.sweep.rows.isEmpty())
    }

    private var passes = 0L
    private var pictureTaken = false

    /** The pass now running and its task. */
    private class Running(val pass: Long, val task: FleetSweepHands.Spawned)

    /** One pass, and the two ways it can end — which the schedule sees as one event. */
    private class PassStart(val pass: Long, val task: FleetSweepHands.Spawned, val ending: AtomicBoolean)

    private fun takeThePicture(stored: NodeCarrySweep?): CarryWork? {
        /**
         * The picture is taken once per sweeper. Later carrying sessions get no CarryWork and no
         * second cut.
         */
        if (pictureTaken) return null
        pictureTaken = true
        val work = stored?.let { CarryWork.owed(it) }
        val asn = stored?.asn
        /**
         * The schedule is seeded only when the stored sweep has an AS. The cut is kept only when
         * work is still owed.
         */
        if (stored != null && asn != null) schedule.startsFrom(asn, stored.startedAt, work != null)
        if (stored != null && work != null) cuts[work.asn] = Cut(work, stored, epoch)
        return work
    }

    private fun watch(started: PassStart) {
        val weak = WeakReference(this)
        // The task's completion and an end reported first race for the same flag; whichever wins
        // the compareAndSet is the only one to reach ended, and a task that finishes with no end
        // reported is given refused.
        started.task.job.invokeOnCompletion { _ ->
            if (started.ending.compareAndSet(false, true)) weak.get()?.ended(started.pass, refused)
        }
    }

    internal fun ended(pass: Long, end: FleetSweepSchedule.PassEnd) {
        val done = synchronized(lock) {
            // Only the pass still recorded as running is ended. A late end from a pass already
            // replaced or ended is dropped, so the schedule never sees PassEnded twice for one
            // pass.
            val mine = running?.let { it.pass == pass } ?: false
            if (mine) running = null
            mine
        }
        // Both the feed and the callback run after the lock is let go, since feed takes the lock
        // itself.
        if (done) { feed(FleetSweepSchedule.Event.PassEnded(end)); passEnded(end) }
    }

    internal fun onItsRoad(road: Long): Boolean = synchronized(lock) { schedule.takes(road) }

    internal fun cancel(pass: Long, because: String) {
        // running is left in place. It is cleared when the end arrives through ended.
        val task = synchronized(lock) { running?.takeIf { it.pass == pass }?.task } ?: return
        task.cancel()
        say("carry: stopped in the extension — $because")
    }

    internal companion object {
        /** The end a pass is given when its task completes without one having been reported. */
        internal val refused = FleetSweepSchedule.PassEnd(null, null, false, false)

        /** How often the hour look feeds the schedule. */
        val hourLookEvery: Duration = 600.seconds
    }

    /** What a carrying session found unmeasured in the last sweep. */
    class Cut(val work: CarryWork, val picture: NodeCarrySweep, val epoch: Long)
}
