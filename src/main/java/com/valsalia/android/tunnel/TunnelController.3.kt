package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.journal.Journal
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes the user's connect decisions and lifecycle work.
 * Callers submit without waiting; the work runs inside [execute] on an
 * internal coroutine, one command at a time.
 */
class TunnelController internal constructor(
	private val host: TunnelHost,
	/** Override for the clock behind the 120 s connect deadline. */
	private val connectDeadlineClock: ((delayMs: Long, block: () -> Unit) -> AutoCloseable)? = null
) {

	@Volatile private var afterCancelForTest: (() -> Unit)? = null
	@Volatile private var afterGenerationForTest: (() -> Unit)? = null
	@Volatile internal var ai: AiSession? = null
	@Volatile private var closeClockForTest: (() -> Long)? = null
	@Volatile private var closeWaitsForTest: ((String) -> Unit)? = null
	@Volatile private var commandGen: Long = 0L
	private var deadline: Deadline? = null
	private var deadlineID: Long = 0L
	@Volatile internal var fleetRun: FleetRun? = null
	private var last: Job? = null
	private var lastAi: Command.ConnectAI? = null
	private var lastBegun: AtomicBoolean? = null
	private var lastConnectTarget: TunnelTarget? = null
	private var lastPress: Press? = null
	private var lastStop: Command.Disconnect? = null
	@Volatile internal var live: Live? = null
	private var pendingRevoke: Job? = null
	private var published: TunnelState? = null
	private var restartJob: Job? = null
	private var restartJobBegun: AtomicBoolean? = null
	private var restartJobGen: Long = 0L
	private var restartOwed: Long? = null
	private var routingChange: Boolean = false
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	private val lock = Any()
	internal val running = Mutex()
	private val lineage = ThreadLocal<Long>()
	private val pressing = ThreadLocal<Press>()
	private val aiJobs = mutableSetOf<Job>()

	/** The token of one press; a later join may hand it a newer one. */
	private class Press(@Volatile var token: Long)

	/**
	 * Waits for [executor] to finish before [deadline] (nanoseconds), noting [name] in [left] when
	 * it does not. An executor cannot wait for itself, so on its own thread only its state is read.
	 */
	private fun waitForOwn(
		executor: ExecutorService,
		thread: Thread,
		deadline: Long,
		what: String,
		name: String,
		left: MutableList<String>
	) {
		// awaitTermination here would block until the deadline, since the executor cannot finish
		// while this thread is inside it, so only its terminated state is read.
		if (Thread.currentThread() === thread) {
			if (!executor.isTerminated) {
				left.add("$name (close() ran on it)")
			}
			return
		}
		closeWaitsForTest?.invoke(what)
		var done = false
		try {
			// Time left is the deadline minus now, floored at zero, so a wait that starts late
			// checks once and returns without blocking.
			done = executor.awaitTermination(
				(deadline - (closeClockForTest?.invoke() ?: System.nanoTime())).coerceAtLeast(0L),
				TimeUnit.NANOSECONDS
			)
		} catch (e: InterruptedException) {
			// The interrupt flag is set again for callers; done stays false, so the executor is
			// noted in left.
			Thread.currentThread().interrupt()
		} catch (e: Exception) {
			Log.w("VpnTunnel", "close: the wait for the $what failed (${e.javaClass.simpleName})")
		}
		if (!done) {
			left.add(name)
		}
	}

	/** Runs [block] with the nanoseconds left before [deadline]; false when it fails or is interrupted. */
	private fun waitWithin(deadline: Long, what: String, block: (Long) -> Boolean): Boolean {
		closeWaitsForTest?.invoke(what)
		try {
			// Takes the same remaining time as waitForOwn; any thrown failure makes the result
			// false.
			return block((deadline - (closeClockForTest?.invoke() ?: System.nanoTime())).coerceAtLeast(0L))
		} catch (e: InterruptedException) {
			Thread.currentThread().interrupt()
		} catch (e: Exception) {
			Log.w("VpnTunnel", "close: the wait for the $what failed (${e.javaClass.simpleName})")
		}
		return false
	}

	private fun submit(command: Command, token: Long = 0L): Job {
		synchronized(lock) {
			// While a revoke's teardown job is still active, every command is dropped and that job
			// is returned instead.
			val pendingRevoke = this.pendingRevoke?.takeIf { it.isActive }
			if (pendingRevoke == null) {
				val held = when (command) {
					is Command.Connect -> command.holdGeneration.takeIf { command.pressed }
					is Command.ConnectAI -> command.holdGeneration.takeIf { command.pressed }
					else -> null
				}
				if (held != null) {
					// Reported before any duplicate check, so a press that is later dropped is
					// still marked taken.
					host.pressTaken(held)
				}
				// A press that repeats work already queued joins it instead of queueing again.
				val last = this.last
				if (command is Command.Connect && last != null && duplicate(command.target)) {
					Log.i("VpnTunnel", "connect ${command.target.word}: already being dialled; this one is dropped")
					// The joined press takes the newer token, and answerTheJoin is told of it.
					if (token != 0L) lastPress?.token = token
					if (token != 0L) lastPress?.let { answerTheJoin(it) }
					return last
				}
				if (command is Command.Disconnect && last != null && last.isActive && command == lastStop) {
					val lastBegun = this.lastBegun
					// A repeated stop is merged only while the earlier one still waits for the
					// mutex; once it has begun, a new stop is queued.
					if (lastBegun != null && !lastBegun.get()) {
						Log.i("VpnTunnel", "disconnect: the same stop waits to begin; this one is dropped")
						return last
					}
				}
				if (command is Command.ConnectAI && last != null && last.isActive) {
					val lastAi = this.lastAi
					if (lastAi != null && sameWalk(lastAi.country, command.country)) {
						Log.i("VpnTunnel", "connect AI: the same walk is on its way; this press is dropped")
						if (token != 0L) lastPress?.token = token
						if (token != 0L) lastPress?.let { answerTheJoin(it) }
						return last
					}
				}
				val aiJob = aiJobs.firstOrNull { it.pending() }
				if (command is Command.ConnectAI && aiJob != null) {
					val session = ai
					if (session != null && sameWalk(session.country, command.country)) {
						Log.i("VpnTunnel", "connect AI: the session of the same walk moves on to its next node; this press is dropped")
						if (token != 0L) ai?.press?.token = token
						if (token != 0L) ai?.press?.let { answerTheJoin(it) }
						return aiJob
					}
				}
				// A restart that has not begun yet is owed again once this command is done.
				val restartJob = this.restartJob
				if (restartJob != null && !restartJob.isCompleted && !restartJob.isCancelled) {
					val restartJobBegun = this.restartJobBegun
					if (restartJobBegun != null && !restartJobBegun.get()) {
						restartOwed = restartJobGen
					}
				}
				val aiJobsNow = aiJobs.toList()
				val active = ai
				if (active != null && (active.inFlight || aiJobsNow.any { it.pending() })) {
					active.calledOff = true
				}
				// The generation is raised before any cancel, so the new job runs under a lineage
				// newer than everything cancelled here.
				commandGen += 1L
				afterGenerationForTest?.invoke()
				if (command is Command.Disconnect && command.holds) {
					host.holdTaken(
						if (command.revoke) "the VPN was taken by another app or by the system"
						else "Central closed the account's access"
					)
				}
				this.restartJob?.cancel()
				for (job in aiJobsNow) {
					job.cancel()
				}
				last?.cancel()
				afterCancelForTest?.invoke()
				if (command is Command.Disconnect) {
					fleetRun?.let { run ->
						run.end.putDown()
						run.driver.stop(if (command.revoke) "the VPN was revoked" else "a stop was asked")
						run.job.cancel()
						run.sweeping?.stop(if (command.revoke) "the VPN was revoked" else "a stop was asked")
					}
				}
				if (command is Command.Disconnect) {
					ai?.let { ending ->
						ending.sweeping?.stop(if (command.revoke) "the VPN was revoked" else "a stop was asked")
						ending.operatorWait?.cancel()
						ending.ask?.close()
					}
				}
				val begun = AtomicBoolean(false)
				val press = Press(token)
				// Started lazily so that last, lastPress and lastBegun, plus the completion hook,
				// are in place under the lock before the body can run.
				val job = scope.launch(
					lineage.asContextElement(commandGen) + pressing.asContextElement(press),
					CoroutineStart.LAZY
				) {
					// The mutex runs one execute at a time; begun is set only after it is
					// acquired, so false means the command is still queued.
					running.withLock {
						begun.set(true)
						execute(command)
					}
				}
				job.invokeOnCompletion { host.settled() }
				this.last = job
				this.lastPress = press
				lastConnectTarget = (command as? Command.Connect)?.target
				lastStop = command as? Command.Disconnect
				this.lastAi = command as? Command.ConnectAI ?: (command as? Command.Connect)?.let { redialsWalk(it) }
				this.lastBegun = begun
				if (command is Command.Disconnect && command.revoke) {
					// From here on, submit drops everything until this revoke job finishes.
					this.pendingRevoke = job
				}
				job.start()
				return job
			}
			Log.i("VpnTunnel", "${label(command)}: dropped \u2014 the VPN was revoked and its teardown has not run yet")
			return pendingRevoke
		}
	}

	/** Replaces any running deadline with a fresh 120 s one for the calling job and press. */
	private suspend fun armTheDeadline(name: String, target: TunnelTarget?) {
		val work = coroutineContext[Job]
		val press = pressing.get()
		synchronized(lock) {
			deadline?.timer?.close()
			// Each arm gets a new id; a timer from a replaced deadline carries an old id and does
			// nothing in deadlineRanOut.
			val id = ++deadlineID
			val face = "$name did not answer within 120 s"
			// Fixed at arm time: whether a give-up should return to the live tunnel rather than
			// tear it down.
			val keeps = live != null && !routingChange
			deadline = Deadline(id, work, press, face, target, deadlineClock(120000L) { deadlineRanOut(id) }, keeps)
		}
	}

	private fun deadlineClock(delayMs: Long, block: () -> Unit): AutoCloseable {
		connectDeadlineClock?.let { return it(delayMs, block) }
		val timer = scope.launch(Dispatchers.Default) {
			delay(delayMs)
			block()
		}
		return AutoCloseable { timer.cancel() }
	}

	private fun deadlineRanOut(id: Long) {
		synchronized(lock) {
			// Ignores timers that do not match the current deadline.
			val deadline = this.deadline?.takeIf { it.id == id } ?: return
			this.deadline = null
			val work = deadline.work
			// A deadline whose job has already ended does nothing.
			if (work != null && work.isActive) {
				Journal.say("VpnTunnel", "connect gave up after 120s \u2014 ${deadline.face}")
				val up = Command.GaveUp(deadline.face, deadline.target)
				// A move under a live tunnel gives that tunnel back; otherwise the air is taken down.
				val command = if (deadline.keeps) Command.MoveGaveUp(up)
				else Command.Disconnect("the connect gave up", gaveUp = up)
				// Runs while lock is held; the monitor is reentrant, so submit takes it again on
				// this thread.
				submit(command, deadline.press?.token ?: 0L)
			}
		}
	}

	internal fun sayTheSessionAgainForTest(): Job = scope.launch {
		val up = live ?: return@launch
		publish(liveState(up, (published as? TunnelState.Connected)?.notice), pressAgain(up))
	}

	/** Stops the deadline only when it was armed for [by]. */
	private fun putTheDeadlineDown(by: Press?) {
		synchronized(lock) {
			val deadline = this.deadline ?: return
			// A null press never stops a deadline, and neither does a press the deadline was not
			// armed for.
			if (by != null && deadline.press === by) {
				deadline.timer.close()
				this.deadline = null
			}
		}
	}

}
