package com.valsalia.android.settings

import android.util.Log
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.ui.CentralAccessBlocked
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.logic.SettingsStorage
import com.valsalia.core.logic.SettingsStore
import com.valsalia.core.models.DeviceSettings
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps this device's settings in step with Central: a pull merges Central's copy into the
 * cache, a change made here is counted and sent, and a sign-out drops both.
 *
 * Two invariants:
 *
 * - **An unsent change is not overwritten**: a pulled copy only reaches the cache through
 *   [SettingsStore.adopt], which decides between it and what was changed here.
 *
 * - **The epoch gate**: a pull or send asked before [stop] changes nothing after it, and a
 *   sign-out forgets what was changed here, so it does not reach the next account.
 */
class SettingsSync(
    private val scope: CoroutineScope,
    private val store: SettingsTransactions,
    private val central: CentralAccess,
    private val clock: () -> Instant = Instant::now,
    private val log: (String) -> Unit = { Log.i(TAG, it) },
    private val marker: SettingsSyncMarker? = null,
) {
    /** one-time adoption of what an install from a build without the sync already has;
     * running without a marker counts as run. */
    private val upgraded = AtomicBoolean(marker == null)

    /** the settings copy this client last adopted, as an event. Replay 1 so a late
     * collector sees the last adopted copy. Emitted only when the adoption reported
     * `changed`. */
    private val adopted = MutableSharedFlow<DeviceSettings>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val applied: SharedFlow<DeviceSettings> = adopted.asSharedFlow()

    /**
     * Manual stops counted in this process but not yet written to the store; [stopsNow]
     * adds them to the store's count.
     */
    private val unwrittenStops = AtomicInteger(0)

    /**
     * Emitted when an adopted copy turned auto-connect on and no manual stop came in
     * while the pull ran.
     */
    private val turnedOn = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val autoConnectTurnedOn: SharedFlow<Unit> = turnedOn.asSharedFlow()

    /**
     * one pull at a time: a second asker gets the same result. Guarded by this monitor,
     * which is held only to read or start the flight, never across the await.
     */
    private val pulls = Any()
    private var pullInFlight: Deferred<SettingsStore.PullVerdict?>? = null

    /**
     * One send finishes before a later one reads the cache.
     */
    private val sends = Mutex()

    /**
     * The account generation: bumped by [stop] and checked at both ends of every pull and
     * send, so an answer asked for the account just left is dropped and not stored into
     * the next account.
     */
    private val epoch = AtomicInteger(0)

    /**
     * Counts a stop made by hand: in this process at once, then in the store; the
     * process's own count drops again once the store has taken it.
     */
    fun noteManualStop() {
        // Counted before the launch, so a pull that reads stopsNow sees this stop even before the
        // store transaction runs.
        unwrittenStops.incrementAndGet()
        scope.launch {
            try {
                store.settings {
                    val storedBase = it.manualStopsKnown
                    try {
                        it.countManualStop()
                    } finally {
                        // The process count drops only when the store count rose by exactly one
                        // from a known base. A failed or skipped write, or a store that knew no
                        // stops, leaves the process count in place.
                        if (
                            storedBase != null &&
                            it.manualStopsKnown == storedBase + 1
                        ) {
                            unwrittenStops.decrementAndGet()
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation passes through so a cancelled scope is not logged as a store
                // failure.
                throw cancelled
            } catch (failed: Exception) {
                log("settings: a stop by hand was not counted in the store (${failed::class.java.simpleName}) — this process's own count stands")
            }
        }
    }

    /** the manual stops the store knows plus those not written yet; `null` while the store knows none */
    private fun stopsNow(s: SyncedSettings): Int? =
        s.manualStopsKnown?.let { it + unwrittenStops.get() }

    /**
     * Pull from Central now, and merge it into the cache. `null` when nothing was merged:
     * stopped, the upgrade or the store failed, Central could not be asked, or the account
     * signed out meanwhile. A second pull while one runs asks nothing new: it gets the
     * same verdict instead.
     */
    suspend fun pull(): SettingsStore.PullVerdict? {
        // The monitor only picks or creates the flight. The flight is LAZY, so its coroutine
        // starts at the await below, outside the monitor. A completed flight is never reused, so
        // the next pull after it asks Central again.
        val flight = synchronized(pulls) {
            pullInFlight?.takeUnless { it.isCompleted } ?: scope
                .async(start = CoroutineStart.LAZY) { pullNow() }
                .also { pullInFlight = it }
        }
        // Every asker awaits the same Deferred, so all of them get the same verdict, or the same
        // exception if pullNow throws.
        return flight.await()
    }

    private suspend fun pullNow(): SettingsStore.PullVerdict? {
        if (stopped) return null                      // stopped with the account — a stopped sync pulls nothing
        // The upgrade runs before anything is pulled; when it could not run, nothing is
        // pulled and the next pull runs it again.
        if (!upgrade()) return null
        // Taken after the upgrade and before anything is read; pull answers are matched against it
        // inside the merge transaction.
        val asked = epoch.get()
        // The instant the pull was asked, handed to the adoption.
        val now = clock()
        // Read before the merge and compared inside it: auto-connect turning on is only
        // announced when no manual stop came in meanwhile.
        val stopsThen = try {
            store.settings { stopsNow(it) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            log("settings: pull not asked — the store could not be read (${failed::class.java.simpleName}); the cache stands")
            return null
        }
        val settings = try {
            central.call { client -> client.getSettings() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (refused: Exception) {
            log("settings: pull FAILED (${refused.what()}) — offline: the cache stands")
            return null
        }
        // Merge and store in one transaction.
        val verdict = try {
            store.settings { cache ->
                // The account this answer came for is gone: dropped.
                if (epoch.get() != asked) return@settings null
                // Read before adopt, which may change the cache in place; afterwards the old value
                // would be gone.
                val bootBefore = cache.deviceSettings.autoConnectOnBoot
                // now is when the pull was asked; clock() is when the merge runs.
                val verdict = SettingsStore.adopt(settings, cache, now, clock())
                if (verdict is SettingsStore.PullVerdict.Adopted && verdict.changed) {
                    adopted.tryEmit(settings)
                    // This uses the process count as well as the stored one, so a stop whose store
                    // write is still pending already blocks the announcement. When the store knew
                    // no stops at the start, stopsThen is null and nothing is announced.
                    val noStopSince = stopsThen != null && stopsNow(cache) == stopsThen
                    if (!bootBefore && cache.deviceSettings.autoConnectOnBoot && noStopSince) {
                        // With replay 0, the event is lost when nobody is collecting. The one-slot
                        // buffer with DROP_OLDEST means tryEmit never fails.
                        turnedOn.tryEmit(Unit)
                    }
                }
                verdict
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            log("settings: the pulled copy was not stored (${failed::class.java.simpleName}) — the cache stands, the next pull merges again")
            return null
        }
        verdict ?: run {
            log("settings: pull ignored — the account it was asked for signed out (epoch $asked, now ${epoch.get()})")
            return null
        }
        when (verdict) {
            is SettingsStore.PullVerdict.Adopted -> log("settings: pulled — Central's copy adopted, ${if (verdict.changed) "the settings moved" else "nothing moved"}")
            is SettingsStore.PullVerdict.KeptOurs -> {
                log("settings: pulled — a change made here is not on Central yet: kept${if (verdict.unsent) ", sent again" else " (the pull was asked before Central confirmed it)"}")
                // The change is resent only after the merge transaction has closed, and it queues
                // behind any send already running.
                if (verdict.unsent) send()
            }
        }
        return verdict
    }

    /**
     * One-time adoption of an install that predates the sync. The flag says it has been
     * done: see [SettingsUpgrade] for the decision itself. Returns whether the pull may
     * proceed.
     */
    private fun upgrade(): Boolean {
        val marker = marker ?: return true
        if (upgraded.get()) return true
        when (val outcome = try {
            SettingsUpgrade.run(store, marker)
        } catch (failed: Exception) {
            log("settings: the upgrade from a build without the sync could not run (${failed::class.java.simpleName}) — not pulled; the next pull runs it again")
            return false
        }) {
            SettingsUpgrade.Outcome.Marked -> {
                upgraded.set(true)
                log("settings: an install from before the sync — nothing of its own to keep; Central's copy stands")
            }
            is SettingsUpgrade.Outcome.Kept -> {
                upgraded.set(true)
                log("settings: an install from before the sync — its switches are kept as change ${outcome.change}, sent at this pull")
            }
            SettingsUpgrade.Outcome.AlreadySynced -> upgraded.set(true)
        }
        return true
    }

    /**
     * A switch was moved by the person: count the change and apply it in one store
     * transaction, marking which settings it moved, then send it.
     */
    fun push(change: (SettingsStorage) -> Unit = {}) {
        // The change number is taken before the change runs. The finally still marks what moved if
        // the change throws partway; the exception then leaves push, and nothing is sent.
        val made = store.settings { s ->
            val number = SettingsStore.noteLocalChange(s)
            val before: DeviceSettings? = s.deviceSettings
            try {
                change(s)
            } finally {
                if (before != null) markWhatMoved(s, before, number)
            }
            number
        }
        // A change made here makes the last adopted copy stale for new collectors.
        adopted.resetReplayCache()
        log("settings: change $made made here")
        send()
    }

    /** Send the copy that is behind, if any; called after every `push`. */
    fun send() {
        if (stopped) return
        // The epoch is captured when the send is asked, not when the coroutine runs, so a stop in
        // between drops the send.
        val asked = epoch.get()
        scope.launch {
            // The mutex lets a later send read the cache only after an earlier one has recorded
            // noteSent.
            sends.withLock { sendNow(asked) }
        }
    }

    /**
     * Stamps each setting the change moved with the change's number.
     */
    private fun markWhatMoved(settings: SyncedSettings, before: DeviceSettings, change: Int) {
        val now = settings.deviceSettings
        // Only a real difference stamps a setting; an unchanged one keeps its older mark.
        if (now.mode != before.mode) settings.modeChangedHere = change
        if (now.countries != before.countries) settings.countriesChangedHere = change
    }

    /** the settings changed here since the last send, read beside the copy in one transaction */
    private fun changedHere(s: SyncedSettings): Set<SettingsStore.Setting> = buildSet {
        // With modeChangedHere 5, countriesChangedHere 3 and settingsSentChange 4, only Mode is
        // sent as changed here.
        if (s.modeChangedHere > s.settingsSentChange) add(SettingsStore.Setting.Mode)
        if (s.countriesChangedHere > s.settingsSentChange) add(SettingsStore.Setting.Countries)
    }

    private suspend fun sendNow(asked: Int) {
        try {
        // The copy that is behind, with the settings changed in it; nothing when nothing is
        // behind or the account signed out since the send was asked.
        val outgoing = store.settings {
            if (epoch.get() != asked) return@settings null
            if (it.settingsChangedHere <= it.settingsSentChange) return@settings null
            Outgoing(it.settingsChangedHere, it.deviceSettings, changedHere(it))
        } ?: return
        // The first gate check is made without an address, before Central is reached; the call
        // checks again with Central's real address.
        if (held()) {
            log(heldLine(outgoing.change))
            return
        }
        // Set inside the call when it stopped before sending.
        var stop: Stop? = null
        // Central's status when it refused this copy.
        val refused = try {
            // The epoch is checked again here, because reaching Central can take long enough for a
            // sign-out to happen.
            central.call { client ->
                if (epoch.get() != asked) {
                    stop = Stop.SignedOut
                } else if (held(client.baseURL.host)) {
                    stop = Stop.Held
                } else {
                    client.putSettings(outgoing.snapshot, outgoing.changedHere)
                }
            }
            null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            // Only a 4xx other than 401 counts as a refusal. For example, 409 is confirmed below,
            // while 401, 503 or a transport failure leave the change unsent.
            if (!failed.refusedByCentral()) {
                log("settings: send of change ${outgoing.change} FAILED (${failed.what()}) — kept here, sent again at the next pull")
                return
            }
            (failed as CentralClientError.Server).statusCode
        }
        when (stop) {
            Stop.Held -> {
                log(heldLine(outgoing.change))
                return
            }
            Stop.SignedOut -> {
                log("settings: send of change ${outgoing.change} dropped — the account it was for signed out")
                return
            }
            null -> Unit
        }
        // The epoch check and the write are one transaction: a stop cannot land between them.
        val confirmed = store.settings {
            if (epoch.get() != asked) return@settings false
            // A refused copy is recorded as sent too, so it is not offered again.
            SettingsStore.noteSent(outgoing.change, clock(), it)
            true
        }
        if (!confirmed) {
            log("settings: the answer for change ${outgoing.change} came after a sign-out — nothing confirmed")
            return
        }
        // A refused copy is confirmed too: Central's own copy stands.
        refused?.let {
            log("settings: change ${outgoing.change} — Central refused this copy; its own stands (HTTP $it)")
            return
        }
        log("settings: change ${outgoing.change} sent — Central has it")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            // A thrown store read or write: this send is kept and retried at the next pull.
            log("settings: send FAILED in the store (${failed::class.java.simpleName}) — kept here, sent again at the next pull")
        }
    }

    private class Outgoing(
        val change: Int,
        val snapshot: DeviceSettings,
        /** the settings changed here in that snapshot, read beside it */
        val changedHere: Set<SettingsStore.Setting>,
    )

    /** why a send stopped inside the call: `Held`, a debug build against production;
     * `SignedOut`, the account it was for is gone. */
    private enum class Stop { Held, SignedOut }

    /** Whether the debug gate holds pushes to [address]; a gate that throws holds them. */
    private fun held(address: String? = null): Boolean {
        val gate = debugPushGate ?: return false
        // The gate returns true to allow a push; a false answer or a throw holds it.
        return try { !gate(address) } catch (_: Exception) { true }
    }

    private fun heldLine(change: Int): String =
        "settings: push held — debug build on the production Central (change $change stays unsent)"

    /**
     * Sign-out: the account's epoch ends, what was changed here is forgotten, and the
     * sync resumes for the next account.
     */
    fun signedOut() {
        // [stop] first: anything asked for the old account is dropped from here on.
        stop()
        // This must come after stop, so a send already in flight fails its epoch check and cannot
        // confirm counts that are being forgotten.
        forgetUnsent()
        resume()
    }

    /** Set by [stop], lifted by [resume]; while set, no pull or send starts. */
    @Volatile
    private var stopped: Boolean = false

    /** Stop syncing for the sign-out: the epoch turns, so a pull or send asked before is
     * dropped, and a pull in flight is no longer shared. */
    fun stop() {
        // Set before the epoch turns, so no new pull or send starts while the turn is happening.
        stopped = true
        val current = epoch.incrementAndGet()
        // The running pull is not cancelled. Its answer is dropped by the epoch check, and the
        // next pull starts a fresh flight.
        synchronized(pulls) { pullInFlight = null }
        log("settings: stopped for the sign-out — epoch $current")
    }

    /** Lifts [stop]. */
    fun resume() { stopped = false }

    /**
     * Forgets the changes made here and their marks, so none reaches the next account.
     */
    fun forgetUnsent() {
        val leaving = epoch.get()
        try {
            store.settings { it.forgetUnsentWithTheMarks() }
            log("settings: signed out — epoch $leaving, nothing made here is kept for the next account")
        } catch (failed: Exception) {
            // The failure is logged and not rethrown, so signedOut still goes on to resume.
            log("settings: signed out — epoch $leaving, the counts were not forgotten (${failed::class.java.simpleName}); the sign-out's wipe takes them")
        } finally {
            // No adopted copy survives the sign-out.
            adopted.resetReplayCache()
        }
    }

    private fun Exception.what(): String = when (this) {
        is CentralClientError.Server -> "HTTP $statusCode"
        is CentralClientError.Unauthorized -> "HTTP 401"
        is CentralClientError.Transport -> "the wire failed"
        is CentralClientError.Decoding -> "an answer that does not decode"
        is CentralUnreachable -> "no way in"
        is CentralAccessBlocked -> "a known revocation, not asked"
        else -> this::class.java.simpleName
    }

    // 400 through 499, except 401.
    private fun Exception.refusedByCentral(): Boolean =
        this is CentralClientError.Server &&
            statusCode in 400 until 500 &&
            this.statusCode != 401

    companion object {
        private const val TAG = "ValsaLiaUI"

        /**
         * Asked with Central's address before a push: `false` holds the push back, and a
         * gate that throws holds it too. `null` holds nothing.
         */
        @Volatile
        var debugPushGate: ((String?) -> Boolean)? = null
    }
}
