package com.valsalia.android.ui.carry

import com.valsalia.android.central.NetworkReading
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// The provider lookup, the handling of a change of road, the owed-road check, the origin report
// and the fleet filter of CarrySweepModel.
// Members used here but declared with the rest of the class:
//   val nodeCarrySweep: NodeCarrySweep?
//   val isSweepingNodeCarry: Boolean
//   val carryPreparing: Boolean
//   var nodeCarryHeld: String?
//   val nodeCarrySweepsByASN: Map<Long, NodeCarrySweep>
//   var currentASN: Long? (private set)
//   var currentASName: String? (private set)
//   var providerResolving: Boolean (private set)
//   fun mayAskTheProvider(): Boolean
//   fun considerNodeSweep(forced: Boolean, because: String?, restart: Boolean, fresh: Boolean)
//   fun cancelNodeCarry(because: String)
//   fun letThePreparationGo()
//   fun refreshProviderVouched(asn: Long?): Int
//   fun filePassMeasuredOn(asn: Long, at: Instant, epoch: Long)
//   class Pass
//   companion object Companion: providerLookupRetryFloor, debugOnly, phonesDoor(door)
internal class CarrySweepModel(
    private val scope: CoroutineScope,
    internal val servers: () -> List<Server>,
    internal val network: NetworkReading,
    private val whoami: suspend () -> PublicPlace?,
    private val doorTag: () -> String,
    internal val log: (String) -> Unit,
    internal val now: () -> Instant,
    internal val main: CoroutineDispatcher,
    private val io: CoroutineDispatcher,
    internal val writes: CoroutineScope,
) {
    private var appInFront = false
    private var carryRunIsSingleNode = false
    private var closed = false
    private var loaded = false
    internal var refusedSweepWasForced = false
    private var sweptForACutShortSweep = false
    private var tunnelState: TunnelState? = null

    /** Serialises the writes that file a measured pass. */
    private val filing = Mutex()

    /**
     * Whether the last answered lookup went out on a door other than the
     * phone's own, before or after it was asked — its place is then not
     * reported as the phone's origin.
     */
    private var providerThroughFront = false

    /** The place the last answered provider lookup reported, if any. */
    private var currentPlace: PublicPlace? = null

    /** When the last provider lookup was answered. */
    internal var providerAnsweredAt: Instant? = null

    /** When the last provider lookup met a road but found nobody on it. */
    internal var providerLookupFailedAt: Instant? = null

    /** Whether the retry floor in the way has been logged once — so it is not a flood. */
    private var providerFloorSaid = false

    /**
     * Counts provider lookups. A lookup whose number is no longer the newest
     * when it finishes drops its answer.
     */
    private var providerLookupGeneration = 0

    /**
     * The road the provider was last asked about. While the road is the same
     * it is not asked again.
     */
    private var lastProviderRoad: String? = null

    /**
     * A road change that could not be asked about yet; [askTheOwedRoad] asks
     * it once asking is allowed.
     */
    private var roadOwed: String? = null

    /** Files, under [asn], that a remembered pass was measured now. */
    private fun noteThePassMeasuredOn(pass: Pass, asn: Long?) {
        // Nothing is filed with no provider to file under, or for a pass that remembered nothing.
        if (asn == null || pass.remembered == 0) return
        // Time and epoch are taken now, so the filing carries the moment of measuring, not the
        // moment the write runs.
        val at = now()
        val epoch = pass.memoryEpoch
        writes.launch {
            // Filings from several passes are written one at a time.
            filing.withLock {
                withContext(io) { filePassMeasuredOn(asn, at, epoch) }
            }
        }
    }

    /**
     * Notes the road the network is on now and asks the provider about it if
     * it changed. With the tunnel down, a running sweep is cancelled and the
     * known provider is forgotten before asking.
     */
    internal fun noteProviderRoad(road: String, tunnelDown: Boolean) {
        if (closed || road == "unknown") return
        // Being back on the road already asked about leaves nothing owed.
        if (road == lastProviderRoad) { roadOwed = null; return }
        // The change is kept and asked later through askTheOwedRoad.
        if (!mayAskTheProvider()) { roadOwed = road; return }
        roadOwed = null
        if (tunnelDown) {
            if (isSweepingNodeCarry) {
                // Read before cancelNodeCarry runs, so it is the value of the sweep being
                // cancelled.
                val wasOneNode = carryRunIsSingleNode
                cancelNodeCarry("the road moved — the provider's answer on the new one decides what follows")
                if (!wasOneNode) sweptForACutShortSweep = false
                letThePreparationGo()
            }
            // With the provider forgotten, any answer naming an AS counts as a change and can
            // start a sweep.
            currentASN = null
            currentASName = null
            currentPlace = null
        }
        // A failed lookup on the road just left says nothing about this one.
        providerLookupFailedAt = null
        providerFloorSaid = false
        askProvider(road)
        if (tunnelDown) considerNodeSweep()
    }

    /**
     * Asks about the owed road once asking is allowed; returns whether the
     * tunnel was down when it did.
     */
    private fun askTheOwedRoad(): Boolean {
        val road = roadOwed ?: return false
        if (closed || !loaded || !mayAskTheProvider()) return false
        // Cleared only once asking is allowed; otherwise the road stays owed.
        roadOwed = null
        if (road == lastProviderRoad) return false
        // Read once, so the state passed on and the state returned are the same.
        val down = tunnelIsDown()
        noteProviderRoad(road, down)
        return down
    }

    /**
     * Starts a provider lookup unless a recent failure holds it back while the
     * app is in the background; returns whether one was started. The hold is
     * logged once until it is reset.
     */
    internal fun refreshProvider(): Boolean {
        val failedAt = providerLookupFailedAt
        if (failedAt != null && !appInFront) {
            // Elapsed time in seconds, compared with the floor in whole seconds; a failure 90 000
            // ms ago gives 90.0, still held back by a floor of 120 s.
            val hours = java.time.Duration.between(failedAt, now()).toMillis() / 1000.0
            if (hours < providerLookupRetryFloor.inWholeSeconds) {
                if (!providerFloorSaid) {
                    providerFloorSaid = true
                    log(String.format(Locale.ROOT, "provider: not asked again — the last lookup found nobody %.0f s ago; the app is in the background and the road has not changed", hours))
                }
                return false
            }
        }
        providerResolving = true
        // Taken before launching, so any later call makes this lookup stale.
        val generation = ++providerLookupGeneration
        scope.launch(main) {
            val fingerprint = network.fingerprint()
            // With no physical interface to ask by, nobody is asked.
            val asked = fingerprint != "unknown"
            // The door is read on both sides of the lookup; a switch during it marks the answer as
            // not the phone's own.
            val doorBefore = doorTag()
            val place = if (asked) {
                try {
                    whoami()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } else null
            val doorAfter = doorTag()
            // Only the newest lookup may write its answer.
            if (generation != providerLookupGeneration) {
                log("provider: a later lookup superseded this one — its answer is dropped")
                return@launch
            }
            // Only the newest lookup clears it, so a stale one cannot end a lookup still running.
            providerResolving = false
            if (place == null) {
                // The failure is remembered only if somebody was asked.
                if (asked) providerLookupFailedAt = now()
                // The next hold by the retry floor is logged again.
                providerFloorSaid = false
                log(
                    if (asked) "provider: unknown — no address answered /api/whoami off-tunnel"
                    else "provider: unknown — no physical interface to ask by, so nobody was asked",
                )
                return@launch
            }
            providerLookupFailedAt = null
            providerAnsweredAt = now()
            // An answer asked on a door other than the phone's own is not the
            // phone's address.
            providerThroughFront = !phonesDoor(doorBefore) || !phonesDoor(doorAfter)
            // Compared before currentASN is overwritten.
            val asnChanged = currentASN != place.asn
            currentASN = place.asn
            currentASName = place.asName
            currentPlace = place
            if (asnChanged) {
                val asn = place.asn
                // Checked before refreshProviderVouched, so the note tells whether the provider
                // was known before this answer.
                val remembered = asn?.let { nodeCarrySweepsByASN[it] } != null
                // A provider met for the first time has nodes listed on the
                // operator's word until the sweep proves them.
                val added = withContext(io) { refreshProviderVouched(asn) }
                val note = when {
                    remembered -> " — remembered; the list is drawn from it while the sweep runs"
                    added > 0 -> " — new here; $added nodes listed on the operator's word while the sweep proves them"
                    else -> " — new here; the list fills as the sweep proves nodes"
                }
                log("provider: ${if (asn == null) "AS?" else "AS$asn"} ${place.asName ?: ""}$note")
            }
            // A node left unmeasured because the provider was unknown is no
            // longer held once the provider answers.
            if (place.asn != null && nodeCarryHeld ==
                "This node was not measured: no answer to /api/whoami from any address, so which network this is stays unknown and there is nothing to file the result under"
            ) nodeCarryHeld = null
            // A sweep refused for want of a provider is asked again now that
            // the provider is known.
            if (place.asn != null && nodeCarryHeld ==
                "No answer to /api/whoami from any address, so which network this is stays unknown and the fleet was not measured — nothing to file the result under"
            ) {
                nodeCarryHeld = null
                // The retried sweep keeps whether the refused one was forced.
                considerNodeSweep(
                    refusedSweepWasForced,
                    "the provider answered after the sweep was refused",
                    true,
                )
            } else if (asnChanged && place.asn != null) {
                // A sweep running for another provider is restarted; with no
                // sweep running or being prepared, one is considered.
                if (isSweepingNodeCarry && nodeCarrySweep?.asn != place.asn) {
                    // Forced, because a sweep is already running and has to be replaced.
                    considerNodeSweep(
                        true,
                        "the provider changed under a running sweep — restarting it",
                        true,
                    )
                } else if (!isSweepingNodeCarry && !carryPreparing) {
                    // Nothing is started while a sweep runs for this provider or one is being
                    // prepared.
                    considerNodeSweep(restart = true)
                }
            }
        }
        // True means a lookup was launched, not that it was answered.
        return true
    }

    /** Starts a provider lookup and records the road it was asked for. */
    private fun askProvider(onRoad: String) {
        refreshProvider()
        lastProviderRoad = onRoad
    }

    /** The phone's origin as the last answered lookup placed it, unless it was asked on another door. */
    internal fun reportOrigin(): PhoneOrigin? {
        // Null when either door reading was not the phone's own.
        if (providerThroughFront) return null
        return PhoneOrigin.from(currentPlace)
    }

    /** The fleet, narrowed to the debug-only set of server ids when one is given. */
    fun fleetNow(): List<Server> {
        val list = servers()
        // Without debugOnly, or when it yields null, the whole fleet is returned.
        val only = debugOnly?.invoke() ?: return list
        return list.filter { it.id in only }
    }

    fun tunnelIsDown(): Boolean {
        val state = tunnelState
        // Any other state counts as up, including null before any state was seen.
        return state is TunnelState.Disconnected || state is TunnelState.Error
    }
}
