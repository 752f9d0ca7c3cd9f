package com.valsalia.core.engines

import com.valsalia.core.sleepUnlessCancelled
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The local side of a node carry: name lookups, progress polling and
 * waiting for answers.
 */
object NodeCarryBridge {
	/** How often a [Run] polls for progress. */
	private val pollEvery: Duration = 250.milliseconds

	/** An answer to one carried request. */
	interface Answer

	/** Caps how many lookups run at once; a lookup that finds no free slot is skipped. */
	internal class LookupLimit(slots: Int) {
		private val slots = Semaphore(slots)

		suspend fun <T> run(work: suspend () -> T): T? {
			// Fails fast rather than waiting for a slot; the return comes before the try, so a
			// skipped lookup never releases.
			if (!slots.tryAcquire()) return null
			return try {
				coroutineScope { work() }
			} finally {
				// Frees the slot even when the work fails or is cancelled.
				slots.release()
			}
		}
	}

	/** Reports the progress of [h] whenever it changes, for as long as [scope] is active. */
	internal class Run(scope: CoroutineScope, h: Long, progress: (Long) -> Long, onProgress: (Long) -> Unit) {
		init {
			scope.launch {
				// Starting at 0 means a progress of 0 is never reported.
				var last = 0L
				while (isActive) {
					sleepUnlessCancelled(pollEvery)
					// Checked again after the sleep so a cancelled scope does not poll once more.
					if (!isActive) break
					val now = progress(h)
					if (now != last) {
						onProgress(now)
						last = now
					}
				}
			}
		}
	}

	/**
	 * Looks [host] up through [through], waiting at most [waitFor].
	 * Returns the first address found, or null when none came in time.
	 */
	internal suspend fun address(
		host: String,
		through: LookupLimit,
		waitFor: Duration,
		lookUp: suspend (String) -> List<String> = { RawReach.resolve(it).addresses },
	): String? {
		// A lookup skipped for want of a slot gives null, which becomes an empty list, so the
		// caller gets null just as on a timeout.
		val lookup = CoroutineScope(Dispatchers.IO).async { through.run { lookUp(host) } ?: emptyList() }
		// The lookup runs detached, so it is cancelled here however the wait ends.
		val found = coroutineScope {
			try {
				withTimeoutOrNull(waitFor) { lookup.await() }
			} finally {
				lookup.cancel()
			}
		}
		return found?.firstOrNull()
	}

	/** Looks up every host in [hosts] at once, pairing each with its address. */
	internal suspend fun addresses(
		hosts: List<String>,
		through: LookupLimit,
		waitFor: Duration,
		lookUp: suspend (String) -> List<String>,
	): Map<String, String?> = hosts.mapConcurrently { host -> host to address(host, through, waitFor, lookUp) }.toMap()

	/**
	 * Results keep the order of the list; one failure cancels the rest.
	 */
	private suspend fun <T, R> List<T>.mapConcurrently(transform: suspend (T) -> R): List<R> =
		coroutineScope { map { async { transform(it) } }.awaitAll() }

	/** Waits up to [waitFor] for [done]; null when no answer came in time. */
	internal suspend fun call(done: CompletableDeferred<Answer>, waitFor: Duration): Answer? =
		withTimeoutOrNull(waitFor) { done.await() }
}
