package com.valsalia.android.ui.settings

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valsalia.android.central.CentralAccess
import com.valsalia.android.settings.SettingsSync
import com.valsalia.android.settings.countManualStop
import com.valsalia.android.store.DeviceStore
import com.valsalia.core.logic.SettingsStore
import com.valsalia.core.models.MeInfo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * State of the VPN settings screen: block ads, which Central keeps, and the
 * local network bypass and auto-connect switches, which the device store keeps.
 */
class VpnModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val store: DeviceStore,
    private val host: VpnHost,
    /**
     * Carries local changes to the store, or null where there is none; then a
     * switch writes the store directly.
     */
    private val sync: SettingsSync? = null,
    /**
     * Where the store is written, limited to one writer at a time.
     */
    io: CoroutineDispatcher = Dispatchers.IO,
    /**
     * How long a caller waiting for a switch's write waits before it goes on
     * anyway; the write itself still finishes later.
     */
    private val stopWaitMs: Long = STOP_WAIT_MS,
) {
    var blockAds by mutableStateOf(false)
        private set

    var lanBypass by mutableStateOf(store.lanBypass)
        private set

    var autoConnect by mutableStateOf(store.autoConnect)
        private set

    /** Local switch writes still out. */
    var localWritesInFlight by mutableIntStateOf(0)
        private set

    /** Block-ads changes still out to Central. */
    var blockAdsInFlight by mutableIntStateOf(0)
        private set

    private var blockAdsConfirmed = false

    /**
     * One store write at a time; and one block-ads PUT at a time, so that on,
     * off, on reach Central in the order they were asked.
     */
    private val writes = io.limitedParallelism(1)
    private val chain = Mutex()

    /**
     * Bumped by forget(); work started before a bump leaves the shown state alone.
     */
    private var epoch = 0

    /**
     * Whether the store changed while a local write was out; shown once the
     * last write lands.
     */
    private var heardWhileWriting = false

    init {
        // Show every settings pull that lands.
        sync?.let { scope.launch(Dispatchers.Main) { it.applied.collect { onPulled() } } }
    }

    /** Reads the local switches fresh from the store. */
    fun onOpened() {
        lanBypass = store.lanBypass
        autoConnect = store.autoConnect
    }

    /** Takes block ads as Central last reported it for the account. */
    fun noteAccount(me: MeInfo) {
        blockAds = me.blockAds
        blockAdsConfirmed = me.blockAds
    }

    /** Shows the change at once and sends it to Central, one change at a time. */
    fun onBlockAdsChanged(enabled: Boolean) {
        // Tapping to the value already shown sends nothing.
        if (enabled == blockAds) return
        blockAds = enabled
        val gen = epoch
        // Raised before the launch so the screen shows the pending change at once.
        blockAdsInFlight++
        scope.launch { // survives the screen it left
            try {
                chain.withLock { putBlockAds(enabled, gen) }
            } finally {
                // forget() zeroes the count, so work from an older epoch skips its decrement;
                // otherwise the count would go below zero.
                if (gen == epoch) blockAdsInFlight--
            }
        }
    }

    private suspend fun putBlockAds(enabled: Boolean, asked: Int) {
        try {
            // Checked after waiting on the mutex, so a change queued before forget() never reaches
            // Central for the next account.
            if (asked != epoch) return // a round has ended since this was sent
            // A failed earlier PUT in the chain may have put back the confirmed value while this
            // one waited; this shows again the value now being sent.
            blockAds = enabled
            central.call { api ->
                api.setBlockAds(enabled)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (asked != epoch) return
            // Goes back to what Central last confirmed, not to the opposite of the failed value.
            // With on and off both failing, the switch ends at the confirmed value.
            blockAds = blockAdsConfirmed
            Log.w(TAG, "block ads: PUT FAILED (${e.javaClass.simpleName}); back to ${word(blockAdsConfirmed)}, as Central last agreed")
            return
        }
        if (asked != epoch) return
        blockAdsConfirmed = enabled
        // A newer change still waiting keeps its value on screen.
        if (blockAdsInFlight <= 1) blockAds = enabled
        Log.i(TAG, "block ads: ${word(enabled)}, Central agreed")
        // Refetch the servers; redial only if their resolvers moved.
        val before = host.serverResolvers()
        host.refreshServers()
        // A forget() during the refresh ends this round before any redial.
        if (asked != epoch) return
        when {
            host.serverResolvers() == before ->
                Log.i(TAG, "block ads: the server list did not move (fetch failed, or nothing changed) — no redial; the next connect reads the new resolver")
            host.commandInFlight -> // a command already dials with the new list
                Log.i(TAG, "block ads changed mid-redial — the command in flight dials with the new list")
            !host.tunnelUp -> Unit // an idle app waits for the next connect
            else -> {
                Log.i(TAG, "block ads changed with a session up — redialling")
                host.redial("block ads changed")
            }
        }
    }

    fun onLanBypassChanged(enabled: Boolean) {
        lanBypass = enabled // shows now; writes later
        keep(
            write = { changed { store.lanBypass = enabled } },
            storedValue = { store.lanBypass },
            showValue = { lanBypass = it },
            then = null,
            wrote = { ok ->
                if (ok) Log.i(
                    TAG,
                    "local network: ${if (enabled) "off the VPN" else "through the VPN"} from the next connection"
                )
                else Log.w(TAG, "local network: the switch could not be kept")
            },
        )
    }

    fun onAutoConnectChanged(enabled: Boolean) {
        autoConnect = enabled // shows now; writes later
        val gen = epoch
        var wasOff = false
        keep(
            // Notes whether it was off before, on the store's write queue.
            write = {
                changed {
                    // Read inside the same store write as the change, so it reflects the store
                    // just before this change, not the switch already flipped on screen.
                    wasOff = !store.autoConnect
                    store.autoConnect = enabled
                }
            },
            storedValue = { store.autoConnect },
            showValue = { autoConnect = it },
            then = null,
            wrote = { ok ->
                if (ok) Log.i(TAG, "connect automatically: ${word(enabled)}")
                else Log.w(TAG, "connect automatically: the switch could not be kept")
                // Only a kept turn from off to on starts a connection, and only
                // if no sign-in or sign-out happened since.
                if (ok && enabled && wasOff && gen == epoch) {
                    host.autoConnectTurnedOn("after the switch turned on here")
                }
            },
        )
    }

    /**
     * Writes through the sync when there is one, else straight to the store.
     */
    private fun changed(write: () -> Unit) {
        val sync = this.sync
        if (sync != null) sync.push { write() } else store.settings { write() }
    }

    /**
     * Writes a local choice on the write queue, reports whether it was kept,
     * and on failure shows the stored value. With [then], runs it once the
     * write ends or [stopWaitMs] has passed, whichever comes first.
     */
    private fun keep(
        write: () -> Unit,
        storedValue: () -> Boolean,
        showValue: (Boolean) -> Unit,
        then: (() -> Unit)?,
        wrote: (Boolean) -> Unit,
    ) {
        val myEpoch = epoch
        localWritesInFlight++
        val written = scope.launch {
            try {
                // The pair is the write's outcome with the store's value read afterwards, both on
                // the one-writer queue, so a failed write shows whatever the store holds once no
                // other write can interleave.
                val (ok, nowStored) = withContext(writes) {
                    try {
                        write()
                        true
                    } catch (e: Exception) {
                        Log.w(TAG, "a local switch was not written (${e.javaClass.simpleName})")
                        false
                    } to storedValue()
                }
                wrote(ok)
                // A kept write is already on screen; only a failed one needs the stored value
                // shown.
                if (myEpoch == epoch && !ok) showValue(nowStored)
            } finally {
                // In finally, so the count drops even if wrote throws or the coroutine is
                // cancelled.
                writeDone(myEpoch)
            }
        }
        then ?: return
        scope.launch {
            try {
                // The timeout cancels only the join, never the write itself.
                withTimeoutOrNull(stopWaitMs) { written.join() }
                    ?: Log.w(
                        TAG,
                        "the switch's write still waits for the store's lock after ${stopWaitMs} ms — what waited for it goes now; the write finishes later",
                    )
            } finally {
                // In finally, so the caller's next step always runs: after the write, after the
                // timeout, or on cancellation.
                then()
            }
        }
    }

    private fun writeDone(asked: Int) {
        // Writes from before a forget() no longer count.
        if (asked != epoch) return
        localWritesInFlight--
        if (localWritesInFlight == 0 && heardWhileWriting) {
            heardWhileWriting = false
            showTheStore()
        }
    }

    /**
     * A pull landed: shown now, or once the last local write lands.
     */
    internal fun onPulled() {
        if (localWritesInFlight > 0) heardWhileWriting = true else showTheStore()
    }

    private fun showTheStore() {
        lanBypass = store.lanBypass
        autoConnect = store.autoConnect
    }

    /**
     * A disconnect by hand: switches auto-connect off, then runs [then] once
     * the write lands or [stopWaitMs] has passed.
     */
    fun disconnectedByHand(then: () -> Unit) {
        // Already off: no write is queued, and then runs at once.
        if (!store.autoConnect) {
            then()
            return
        }
        autoConnect = false
        keep(
            write = { changed { store.autoConnect = false } },
            storedValue = { store.autoConnect },
            showValue = { autoConnect = it },
            then = then,
            wrote = { ok ->
                if (ok) Log.i(TAG, "connect automatically: off — the person disconnected by hand")
                else Log.w(TAG, "connect automatically: could not be switched off")
            },
        )
    }

    /**
     * Shows the stored auto-connect unless a local write is still out.
     */
    fun onSessionMoved() {
        // A write still out would be undone on screen by the older stored value.
        if (localWritesInFlight > 0) return
        autoConnect = store.autoConnect
    }

    /** Drops everything of the last account. */
    fun forget() {
        // Bumped first, so every write and PUT already started sees the new epoch when it lands.
        epoch++
        blockAds = false
        blockAdsConfirmed = false
        blockAdsInFlight = 0
        // Zeroed outright; late completions from before are kept out by their epoch checks.
        localWritesInFlight = 0
        heardWhileWriting = false
        lanBypass = store.lanBypass
        autoConnect = store.autoConnect
    }

    private fun word(on: Boolean): String = if (on) "on" else "off"

    companion object {
        private const val TAG = "ValsaLiaUI"

        /** Default wait for a switch's write before a waiting caller goes on. */
        const val STOP_WAIT_MS = 3_000L

        /**
         * Counts a stop as one by hand and switches auto-connect off in the
         * store; the change is sent at the app's next pull.
         */
        fun switchOffByHand(store: DeviceStore) {
            try {
                val change = store.settings { s ->
                    try {
                        // A failed count is logged and does not stop the switch-off below.
                        s.countManualStop()
                    } catch (e: Exception) {
                        Log.w(TAG, "the tile's stop: not counted as a stop by hand (${e.javaClass.simpleName})")
                    }
                    // Already off: nothing to switch.
                    if (!store.autoConnect) return@settings null
                    // Noted within the same settings call as the switch-off, so the change and the
                    // new value are kept together.
                    val noted = SettingsStore.noteLocalChange(s)
                    store.autoConnect = false
                    noted
                }
                if (change != null) {
                    Log.i(TAG, "connect automatically: off — the person disconnected by hand (change $change, sent at the app's next pull)")
                }
            } catch (e: Exception) {
                Log.w(TAG, "connect automatically: could not be switched off (${e.javaClass.simpleName})")
            }
        }
    }
}
