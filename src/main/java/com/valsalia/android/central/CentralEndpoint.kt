/*
 * Picks the address that calls to Central go to, keeps one OkHttp pool for that address, and
 * recovers when calls fail or the network changes. The companion's `of` builds one endpoint per
 * process and wires CentralClient's observers to it. Every call goes through `ready` and `ride`,
 * which wait for or start a race in `raceScope` and then take the current door and its pool under
 * `lock`. `resolve` gathers direct addresses, ranked fronts, seeded and remembered fronts and
 * freshly opened VLESS doors, probes them through ControlPlaneRace and makes the winner current.
 * The wire-failure, answer and road observers feed CentralRecoveryPolicy, which can drop the pool
 * or owe a new race that the next `ready` starts.
 */
package com.valsalia.android.central

import android.content.Context
import android.util.Log

import com.valsalia.android.App
import com.valsalia.android.journal.Journal
import com.valsalia.android.servers.PingFile
import com.valsalia.core.client.CAPins
import com.valsalia.core.client.CandidateList
import com.valsalia.core.client.CandidateSource
import com.valsalia.core.client.CentralAddressBook
import com.valsalia.core.client.CentralCandidate
import com.valsalia.core.client.CentralClient
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.client.CentralRoad
import com.valsalia.core.client.CentralSession
import com.valsalia.core.client.ControlFront
import com.valsalia.core.client.ControlPlaneRace
import com.valsalia.core.client.DoorOrder
import com.valsalia.core.client.DoorProbeFact
import com.valsalia.core.client.DoorRace
import com.valsalia.core.client.FrontCache
import com.valsalia.core.client.SilentDoorMemory
import com.valsalia.core.client.VLESSDoorBridge
import com.valsalia.core.client.VLESSDoorPick
import com.valsalia.core.client.VLESSDoorRotation
import com.valsalia.core.client.WireFailureKind
import com.valsalia.core.client.WireFailureOrigin
import com.valsalia.core.client.absoluteString
import com.valsalia.core.client.awaitResponse
import com.valsalia.core.client.isWireFailure
import com.valsalia.core.config.ReachTargets
import com.valsalia.core.logic.CentralRecoveryPolicy
import com.valsalia.core.logic.ControlPlaneHandover
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

import java.io.File
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException

import javax.net.SocketFactory

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The one door between the app and Central for this process: it owns which host calls go
 * to, the pool they ride, and the race that picks the door. The race itself runs in
 * [ControlPlaneRace]; its candidate list is ranked by [DoorOrder].
 */
class CentralEndpoint(
    private val cache: FrontCache,
    private val network: NetworkReading,
    /** The locally known fleet, as cached by the store. */
    private val servers: () -> List<Server>,
    /** The last-ping numbers, server id → ms. */
    private val rtt: () -> Map<Long, Int> = { emptyMap() },
    /** The seeded fronts. */
    private val seed: () -> List<ControlFront>,
    /** Central's addresses as this device knows them. */
    private val centralAddresses: () -> List<String>,
    /**
     * The debug switch's dead address, or `null`. When set, the direct candidate dials it
     * while [expectedHost] stays intact.
     */
    private val deadDirect: () -> String? = { null },
    /** The VLESS door seam, or `null` when there is none. */
    private val doors: () -> Doors? = { null },
    private val expectedHost: String = "manage.central.example",
    private val apiHost: String = "api.central.example",
    private val socketFactory: SocketFactory = SocketFactory.getDefault(),
    private val anchors: List<X509Certificate>? = null,
    /** The issuer pins. */
    private val pins: Set<String> = CAPins.production,
    /** The call race's floor ([raceBudget]). */
    private val budget: Duration = raceBudget,
    /** The door-grace window opened behind a winner ([doorGrace]). */
    private val grace: Duration = doorGrace,
    /** How long a replaced VLESS door keeps its handle before it is closed. */
    private val doorRetirement: Duration = CentralSession.resourceTimeout,
    /** The clock behind the freshness records. */
    private val clock: () -> Instant = { Instant.now() },
    /** The stored device token and proxy credential, for [withClient]. */
    private val deviceToken: () -> String? = { null },
    private val acknowledgedProxyCredential: () -> String? = { null },
) {
    // A snapshot that `facts()` takes under `lock`; `port` is null when it equals the scheme's
    // default, so an https door on 443 reports null while one on 8443 reports 8443.
    data class Facts(
        val host: String,
        /** The port dialled when it is not the scheme default. */
        val port: Int?,
        val isOwnMachine: Boolean,
        val source: DoorSource,
        /** A race is in flight. */
        val racing: Boolean,
        val race: DoorRace?,
        /** When the current door last answered a call. */
        val answeredAt: Instant?,
    )

    // Handed to a call's `answered` callback only after its block returned; `network` is the
    // fingerprint that `ride` captured before the call, not the network at return.
    data class AnsweredDoor(val host: String, val port: Int?, val network: String)

    // Compiled means `currentLocked` fell back to `direct()`, Remembered means the cache's last
    // good door for this network was taken, and Race is set only when `resolve` installs a winner.
    enum class DoorSource { Remembered, Compiled, Race }

    /** The pooled connection set and the road its sockets took. */
    private class Pooled(val road: CentralRoad, val http: OkHttpClient, val tag: String)

    /** The door and pool a call rides, and whether the last race found nobody. */
    private class Ride(val door: CentralCandidate, val pool: Pooled, val unwon: Boolean, val network: String) {
        fun answered(): AnsweredDoor {
            val url = door.baseURL
            return AnsweredDoor(url.host, url.port.takeIf { it != HttpUrl.defaultPort(url.scheme) }, network)
        }
    }

    /** A door's probe verdict: whether it proved Central answered, and if not, why. */
    private class ProbeResult(val ok: Boolean, val why: String, val cancelled: Boolean, val received: Int?)

    // Guards the door, the pool, the race handle, the owed-race flag, the recovery timestamps,
    // silent-door memory and rotation; `resolve` holds it only in short sections, so probes never
    // run under it.
    private val lock = Any()
    // Null until `currentLocked` fills it with the remembered or direct door; a winning race
    // overwrites it, and nothing in this class clears it again.
    private var resolved: CentralCandidate? = null
    private var doorSource = DoorSource.Compiled
    private var resolvedTag = TAG_DIRECT
    private var pooled: Pooled? = null
    // Counts pool builds; each new CentralRoad carries the count, so two pools on the same door
    // key stay distinguishable, for example roads (k, 3) and (k, 4).
    private var pools = 0
    // Published for readers outside `lock`; written only by `pooledLocked` together with
    // `lastRoadTag`.
    @Volatile var lastRoad: CentralRoad? = null
        private set
    @Volatile var lastRoadTag: String? = null
        private set
    // The running or last race; its Boolean is true when the winner moved the door. `ready` joins
    // it while active instead of starting another.
    private var race: Deferred<Boolean>? = null
    @Volatile var lastRace: DoorRace? = null
        private set
    // Set whenever a race ends without a winner and cleared when a winner is installed; `ride`
    // hands it to `call` as `unwon`, which turns a transport failure into CentralUnreachable.
    @Volatile var lastRaceFoundNobody = false
        private set
    @Volatile var lastRaceSummary = "not run yet"
        private set
    // Holds one listener at a time; the companion's `onDoorMoved` replaces it, and `tellDoorMoved`
    // reads it without `lock`, hence the volatile.
    @Volatile var onDoorMoved: (() -> Unit)? = null
    private var roadSaid: String? = null // last road the journal named (sayRoadLocked)
    // The last road identity other than "unknown" that `noteRoad` saw; null until the first known
    // road, which `noteRoad` treats specially after a race that found nobody.
    private var lastRoadSeen: String? = null
    /** When the current door last answered a call. */
    private var answeredAt: Instant? = null
    /** Doors that went silent, held back until nobody else answers. */
    private val silentDoors = SilentDoorMemory()
    /** The VLESS doors' rotation state. */
    private val doorRotation = VLESSDoorRotation()
    /** A race is owed; the next [ready] starts it. */
    private var raceOwed = true
    // The SupervisorJob keeps one failing child (a race, a pool-retirement timer or a door close)
    // from cancelling the others; the scope is never cancelled here, so those jobs outlive their
    // callers.
    private val raceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // When recovery last owed a race; CentralRecoveryPolicy.decide receives it alongside
    // `lastPoolRenewal`.
    private var lastRecovery: Instant? = null
    /** When the current pool was last renewed. */
    private var lastPoolRenewal: Instant? = null
    /** The silence rule, fed with the answers the pool's sockets deliver. */
    private val poolSilence = CentralRecoveryPolicy.PoolSilence()
    // Forgotten at each race start and on a moved road; `noteWireFailure` passes every policy
    // decision through it, and `noteAnswered` feeds it answers.
    private val freshPoolFirst = CentralRecoveryPolicy.FreshPoolFirst()

    // Evaluated once, at the first race that reads it; later changes behind `seed` are not seen by
    // this endpoint.
    private val seededFronts: List<ControlFront> by lazy(seed)

    /** The VLESS doors handed to this race. */
    private class OpenedDoors(
        val doors: List<CentralCandidate>,
        /** The rotation's pick and how many failed doors it passed over. */
        val picked: VLESSDoorRotation.Pick?,
        val passedOver: Int,
    ) {
        // The empty result `openVLESSDoors` returns when no door can be opened, so `resolve` needs
        // no null checks.
        companion object {
            val none = OpenedDoors(emptyList(), null, 0)
        }
    }

    /** The VLESS door seam: [bridge] opens a daemon handle for a server; [carry] reads the
     *  carry sweep's picture. */
    class Doors(val bridge: VLESSDoorBridge, val carry: () -> NodeCarrySweep?)

    /**
     * Each probe's verdict and the seconds it took, appended the moment it lands, so the
     * race's table ([DoorRace]) also reads the probes a budget cut short.
     */
    private class ProbeLedger {
        /**
         * Probes run concurrently and append as each lands, so every access synchronizes on the
         * list.
         */
        private val rows = ArrayList<DoorProbeFact>()
        fun add(fact: DoorProbeFact) = synchronized(rows) { rows.add(fact) }
        /**
         * Returns a copy, so `DoorRace.rows` reads a fixed list while cut-short probes may still
         * be appending.
         */
        val facts: List<DoorProbeFact> get() = synchronized(rows) { rows.toList() }
    }

    companion object {
        /**
         * Logged instead of renewing anything when `replaceASilentPoolBeforeAPress` finds the
         * override active.
         */
        const val OVERRIDE_PRESS_LINE =
            "central: the debug override carries this call — no pool of this process's to replace before the press"
        private const val TAG = "ValsaLiaCentral"
        /**
         * These five tags are what `tagOf` returns and what `resolvedTag` and the pool's journal
         * lines name.
         */
        const val TAG_DIRECT = "direct"
        const val TAG_CACHE = "cache"
        const val TAG_SEED = "seed"
        const val TAG_FRONT = "front"
        const val TAG_VLESS = "vless"

        /** The race budget. */
        val raceBudget: Duration = 5.seconds

        /** The tail a won race still grants other doors. */
        val doorGrace: Duration = 3.seconds

        /** The ceiling on the whole race. */
        val raceCeiling: Duration = raceBudget * 3

        /** The timeout of one door probe. */
        val probeTimeout: Duration = 3.seconds

        /** Read and call timeout for the events client. */
        val eventsCallTimeout: Duration = 60.seconds

        /** How many bytes a probe must read for the door to count as answering. */
        const val probeBytes = 32768

        /**
         * Probes fetch this path with a Range header and require `probeBytes` of body before a
         * door counts as answering.
         */
        const val probePath = "/fleet-install.sh"

        // The process singleton.
        @Volatile private var process: CentralEndpoint? = null

        /** The VLESS door seam handed to the process endpoint, or `null`. */
        @Volatile
        var doorSeam: Doors? = null

        /**
         * OkHttp's `newBuilder` shares the source client's connection pool and dispatcher, so the
         * events client rides the same sockets with only its read and call timeouts raised to 60
         * s.
         */
        internal fun eventsClocks(http: OkHttpClient): OkHttpClient =
            http.newBuilder()
                .readTimeout(eventsCallTimeout)
                .callTimeout(eventsCallTimeout)
                .build()

        /**
         * Double-checked creation: the volatile `process` is read first without the lock, then
         * again under the Companion monitor, so concurrent first callers build exactly one
         * endpoint.
         */
        fun of(context: Context): CentralEndpoint {
            process?.let { return it }
            synchronized(Companion) {
                process?.let { return it }
                // Requires the application object to be App; any other application class fails
                // this cast.
                val app = context.applicationContext as App
                val store = app.store
                val device = DeviceNetwork(app)
                return CentralEndpoint(
                    cache = FrontCache(FrontCacheFile(File(app.filesDir, "front-cache.json"))),
                    network = device,
                    servers = { store.cachedServers },
                    rtt = { PingFile(File(app.filesDir, "pings.json")).read() },
                    seed = { AndroidIdentity.seededFronts(app) },
                    centralAddresses = {
                        CentralAddressBook.merge(emptyList(), ReachTargets.expectedPanelAddresses)
                    },
                    deadDirect = { Central.debugDeadDirectSource?.invoke() },
                    doors = { doorSeam },
                    expectedHost = AndroidIdentity.expectedHost,
                    apiHost = AndroidIdentity.apiHost,
                    deviceToken = { store.loadDeviceToken() },
                    acknowledgedProxyCredential = { store.acknowledgedProxyCredential },
                ).also {
                    // Observers are bound before the endpoint is published, so CentralClient
                    // reports reach this endpoint from the first call made through it.
                    install(it, device)
                    // Network changes reach `noteRoad`, which may renew the pool or owe a race.
                    device.watch(it::noteRoad)
                    process = it
                }
            }
        }

        /**
         * Binds the client's wire-failure, answer and departure-road observers to this
         * process's endpoint.
         */
        internal fun install(endpoint: CentralEndpoint, network: NetworkReading) {
            // The first argument is ignored; only the failure kind and its origin are weighed.
            CentralClient.wireFailureObserver = { _, kind, origin ->
                endpoint.noteWireFailure(kind, origin)
            }
            CentralClient.answerObserver = endpoint::noteAnswered
            // Clients record the network identity when a call leaves; `noteWireFailure` compares
            // that with the current identity to ignore failures from a road already left.
            CentralClient.roadAtDeparture = { network.identity() }
        }

        /** The version string Central is told about. */
        private val version: String get() = "android/0.16.7"

        /**
         * Under the debug override the client targets the override URL directly, with no race and
         * none of this endpoint's pooling.
         */
        suspend fun client(context: Context): CentralClient {
            val app = context.applicationContext as App
            val store = app.store
            Central.overrideURL()?.let { return Central.client(store, version, it) }
            return of(context).client(
                deviceToken = store.loadDeviceToken(),
                clientVersion = version,
                acknowledgedProxyCredential = { store.acknowledgedProxyCredential },
            )
        }

        suspend fun <T> call(
            context: Context,
            answered: ((AnsweredDoor) -> Unit)? = null,
            block: suspend (CentralClient) -> T,
        ): T {
            val app = context.applicationContext as App
            val store = app.store
            // The override path runs the block once on a plain client, so `answered` is never
            // invoked there and no CentralUnreachable mapping applies.
            Central.overrideURL()?.let { return block(Central.client(store, version, it)) }
            return of(context).call(
                deviceToken = store.loadDeviceToken(),
                clientVersion = version,
                acknowledgedProxyCredential = { store.acknowledgedProxyCredential },
                answered = answered,
                block = block,
            )
        }

        /** A [CentralAccess] backed by this process's endpoint. */
        fun access(context: Context): CentralAccess =
            object : CentralAccess {
                // Each call goes back through the companion, so the override is re-checked and the
                // token reloaded per call.
                override suspend fun <T> call(block: suspend (CentralClient) -> T): T =
                    this@Companion.call(context, block = block)
            }

        /** The door's tag; `null` under the debug override, which does no racing. */
        fun doorTag(context: Context): String? {
            // Checked before `of`, so asking for the tag under the override does not build the
            // endpoint.
            if (Central.overrideURL() != null) return null
            return of(context).doorTag
        }

        suspend fun eventsClient(context: Context): CentralClient {
            val app = context.applicationContext as App
            val store = app.store
            // Under the override the events client comes from Central rather than from this
            // endpoint's pool.
            Central.overrideURL()?.let { return Central.eventsClient(store, version, it) }
            return of(context).eventsClient(
                deviceToken = store.loadDeviceToken(),
                clientVersion = version,
                acknowledgedProxyCredential = { store.acknowledgedProxyCredential },
            )
        }

        /** Registers [listener] for door moves; closing the handle unregisters it. */
        fun onDoorMoved(context: Context, listener: () -> Unit): AutoCloseable {
            // Under the override a no-op handle is returned and nothing is registered.
            if (Central.overrideURL() != null) return AutoCloseable { }
            val endpoint = of(context)
            synchronized(endpoint.lock) {
                // Replaces any earlier listener; there is only one slot.
                endpoint.onDoorMoved = listener
            }
            return AutoCloseable {
                synchronized(endpoint.lock) {
                    // Clears only when the slot still holds this exact listener (reference
                    // identity), so closing a stale handle never removes a newer registration.
                    if (endpoint.onDoorMoved === listener) endpoint.onDoorMoved = null
                }
            }
        }

        fun warmUp(context: Context) {
            if (Central.overrideURL() != null) return
            // Starts a race in the background if one is owed; returns without waiting.
            of(context).warmUp()
        }

        /** The ready road for this process's endpoint — `null` under the debug override. */
        suspend fun ready(context: Context): CentralRoad? {
            // Null tells the caller the override is active and there is no pool to wait on.
            if (Central.overrideURL() != null) return null
            return of(context).ready()
        }

        fun replaceASilentPoolBeforeAPress(context: Context) {
            if (Central.overrideURL() != null) {
                Log.i(TAG, OVERRIDE_PRESS_LINE)
                return
            }
            // Discards the boolean result; whether a renewal happened appears only in the journal.
            of(context).replaceASilentPoolBeforeAPress()
        }
    }

    /** Seconds since [start]. */
    private fun secondsSince(start: Long): Double = (System.nanoTime() - start) / 1_000_000_000.0

    // Reads under `lock`; the JVM monitor is reentrant, so `facts()` can read it while already
    // holding `lock`.
    val source: DoorSource get() = synchronized(lock) { doorSource }
    val doorTag: String get() = synchronized(lock) { resolvedTag }

    // Calls `currentLocked`, so reading the facts can itself settle a door from the cache or the
    // direct address when none is resolved yet.
    fun facts(): Facts = synchronized(lock) {
        val door = currentLocked()
        val url = door.baseURL
        Facts(
            host = url.host, port = url.port.takeIf { it != HttpUrl.defaultPort(url.scheme) },
            isOwnMachine = isOwnMachine(door), source = source,
            racing = race?.isActive == true,
            race = lastRace,
            answeredAt = answeredAt,
        )
    }

    /** Owes a new race unless one is running, then starts it. */
    fun rechoose() {
        synchronized(lock) {
            // While a race runs, no new one is owed; the running race answers the request.
            // Whichever case applies, `warmUp` then joins or starts.
            if (race?.isActive != true) raceOwed = true
        }
        Journal.say(TAG, "central: the doors raced again — asked from the door list")
        // The journal line is written even when nothing new was owed because a race was already
        // running.
        warmUp()
    }

    val current: CentralCandidate get() = synchronized(lock) { currentLocked() }

    /** The current door: the race's winner, else the door remembered for this network,
     *  else the direct address. Called under [lock]. */
    private fun currentLocked(): CentralCandidate {
        // Once resolved, the door is only replaced by a race winner; the cache is consulted just
        // on the first read.
        resolved?.let { return it }
        // A remembered door is skipped when it is name-based or when the debug switch rules out
        // Central's own addresses, and then the direct door is used.
        val remembered = cache.lastGood(network.fingerprint())?.takeIf { !it.isName && admissible(it) }
        val door = remembered ?: direct()
        resolved = door
        // Source and tag are set together with `resolved`, so `facts`, `doorTag` and pool journal
        // lines agree on where the door came from.
        doorSource = if (remembered == null) DoorSource.Compiled else DoorSource.Remembered
        resolvedTag = tagOf(door, if (remembered == null) CandidateSource.CentralAddress else CandidateSource.Remembered)
        return door
    }

    // When the dead address is set it replaces the whole list, so the direct candidate dials only
    // that address.
    private fun directAddresses(): List<String> =
        deadDirect()?.let { listOf(it) } ?: centralAddresses()

    // Takes the first address that CentralCandidate.address accepts; if none does, it falls back
    // to a candidate on the expected host name itself.
    private fun direct(): CentralCandidate {
        for (address in directAddresses()) {
            CentralCandidate.address(address, expectedHost, apiHost)?.let { return it }
        }
        return CentralCandidate("https://$expectedHost".toHttpUrl(), expectedHost, apiHost)
    }

    // Recomputed on every read, so it follows changes in the address sources and the debug switch.
    val directDoor: CentralCandidate get() = direct()

    /** Under the debug switch, a door on Central's own addresses is left out. */
    private fun admissible(c: CentralCandidate): Boolean {
        // With no dead address every door is admissible; with one set, any door whose host is
        // among Central's addresses is refused.
        if (deadDirect() == null) return true
        return c.baseURL.host !in centralAddresses()
    }

    // VLESS doors never count as own machine even though they reach Central's address; name-based
    // doors always do; otherwise the host must appear in either address list.
    private fun isOwnMachine(c: CentralCandidate): Boolean {
        if (c.via != null) return false
        if (c.isName) return true
        val host = c.baseURL.host
        return host in centralAddresses() || host in directAddresses()
    }

    // The own-machine check comes first, so a remembered or seeded door on Central's own address
    // is still tagged direct.
    private fun tagOf(c: CentralCandidate, source: CandidateSource?): String = when {
        isOwnMachine(c) -> TAG_DIRECT
        c.via != null -> TAG_VLESS
        source == CandidateSource.Seed -> TAG_SEED
        source == CandidateSource.Remembered -> TAG_CACHE
        else -> TAG_FRONT
    }

    /** Waits for the owed race, if any, and returns the road calls ride. */
    suspend fun ready(): CentralRoad {
        // One of three outcomes under `lock`: join an active race, start the owed one (clearing
        // the debt first so concurrent callers join it), or nothing when no race is owed.
        val running = synchronized(lock) {
            val standing = race
            if (standing != null && standing.isActive) {
                standing
            } else if (raceOwed) {
                raceOwed = false
                // A new race starts the fresh-pool rule from scratch.
                freshPoolFirst.forget()
                // The Deferred belongs to `raceScope`, not the caller, so a cancelled caller stops
                // waiting but the race runs on for the others.
                raceScope.async {
                    // Door-moved listeners are told only when the winner changed the door's
                    // address or VLESS handle.
                    resolveOrNobody().also { if (it) tellDoorMoved() }
                }.also { race = it }
            } else {
                null
            }
        }
        // Awaited outside `lock`, because the race and the observers both take `lock` while it
        // runs.
        running?.await()
        // Builds a fresh pool here when the race moved the door to a different road key.
        return synchronized(lock) { pooledLocked().road }
    }

    fun warmUp() {
        raceScope.launch {
            try {
                // Exceptions other than cancellation are only logged; the launch is
                // fire-and-forget.
                ready()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "central: the launch race threw (${e.javaClass.simpleName})")
            }
        }
    }

    // The door, pool and `unwon` flag are read in one locked section, so they describe the same
    // moment; the fingerprint is read just before it.
    private suspend fun ride(): Ride {
        ready()
        val fingerprint = network.fingerprint()
        return synchronized(lock) {
            Ride(currentLocked(), pooledLocked(), lastRaceFoundNobody, fingerprint)
        }
    }

    // Passes a Host override only when the door dials something other than its expected host (an
    // address or a VLESS door); a named door sends its own host.
    private fun clientOn(
        ride: Ride,
        http: OkHttpClient,
        deviceToken: String?,
        clientVersion: String,
        acknowledgedProxyCredential: () -> String?,
    ): CentralClient {
        val door = ride.door
        val named = door.baseURL.host == door.expectedHost
        return CentralClient(
            door.baseURL, deviceToken, clientVersion, http, acknowledgedProxyCredential,
            if (!named) door.hostHeader else null,
            ride.pool.road,
        )
    }

    suspend fun client(
        deviceToken: String?,
        clientVersion: String,
        acknowledgedProxyCredential: () -> String?,
    ): CentralClient {
        val ride = ride()
        // The client holds the ride's pool and road; if the door moves later, this client keeps
        // using the old pool until that pool is retired.
        return clientOn(ride, ride.pool.http, deviceToken, clientVersion, acknowledgedProxyCredential)
    }

    suspend fun <T> call(
        deviceToken: String?,
        clientVersion: String,
        acknowledgedProxyCredential: () -> String?,
        answered: ((AnsweredDoor) -> Unit)? = null,
        block: suspend (CentralClient) -> T,
    ): T {
        val ride = ride()
        try {
            // Any exception thrown by the block other than a transport error propagates unchanged.
            val result = block(clientOn(ride, ride.pool.http, deviceToken, clientVersion, acknowledgedProxyCredential))
            // Invoked only after a successful block, with the door this call actually rode.
            answered?.invoke(ride.answered())
            return result
        } catch (transport: CentralClientError.Transport) {
            // A transport failure is re-thrown as is unless the last race found nobody; then every
            // way to Central has failed and CentralUnreachable replaces it.
            if (!ride.unwon) throw transport
            Journal.say(
                TAG,
                "central: the race found nobody and a call on the ${ride.pool.tag} road failed on the wire too — can't reach ValsaLia",
            )
            throw CentralUnreachable()
        }
    }

    /** Runs [block] against a client of this endpoint with the stored token: the `:tunnel` side's door for its reports. */
    suspend fun <T> withClient(block: suspend (CentralClient) -> T): T {
        // The debug override bypasses racing and pooling, as in the companion's doors.
        Central.overrideURL()?.let { return block(Central.clientOn(it, deviceToken(), version, CentralSession.make(), acknowledgedProxyCredential)) }
        // Token and proxy credential are read from the constructor's suppliers at each call, not
        // from the companion's store lookup.
        return call(deviceToken(), version, acknowledgedProxyCredential, block = block)
    }

    fun access(
        deviceToken: () -> String?,
        clientVersion: String,
        acknowledgedProxyCredential: () -> String?,
    ): CentralAccess =
        object : CentralAccess {
            // `deviceToken` is invoked per call, so a token stored later is picked up without
            // rebuilding the access.
            override suspend fun <T> call(block: suspend (CentralClient) -> T): T =
                this@CentralEndpoint.call(deviceToken(), clientVersion, acknowledgedProxyCredential, block = block)
        }

    suspend fun eventsClient(
        deviceToken: String?,
        clientVersion: String,
        acknowledgedProxyCredential: () -> String?,
    ): CentralClient {
        val ride = ride()
        // Shares the ride's pool and sockets but with the 60-second clocks from `eventsClocks`.
        val client = clientOn(ride, eventsClocks(ride.pool.http), deviceToken, clientVersion, acknowledgedProxyCredential)
        // Cleared on this client only; other clients on the same pool keep their setting.
        client.reportsWireFailures = false
        return client
    }

    // Hands out the events-timed OkHttp client without wrapping it in a CentralClient.
    internal suspend fun eventsHttp(): OkHttpClient = eventsClocks(ride().pool.http)

    private fun tellDoorMoved() {
        // Read once, so a listener swapped mid-call is not called twice.
        val listener = onDoorMoved ?: return
        val tag = synchronized(lock) { resolvedTag }
        Journal.say(TAG, "central: the race moved the door to the $tag road")
        try {
            // Runs on `raceScope` inside the race's coroutine; a throwing listener is logged so
            // the race's Deferred still completes with true.
            listener()
        } catch (e: Exception) {
            Log.w(TAG, "central: the door-moved listener threw (${e.javaClass.simpleName})")
        }
    }

    /** The pool for the current door, rebuilt when the door's road changed. Called under [lock]. */
    private fun pooledLocked(): Pooled {
        // Reuses the pool while its road's door equals the current door's road key; any other key,
        // or no pool, builds a new one and retires the old.
        val door = currentLocked()
        pooled?.let { if (it.road.door == door.roadKey) return it }
        pools++
        val named = door.baseURL.host == door.expectedHost
        // The expected name is passed only when dialling something other than it, and the VLESS
        // door's local port only for VLESS doors; sockets, anchors and pins come from the
        // constructor.
        val http = CentralSession.make(
            if (!named) door.expectedHost else null,
            door.via?.port,
            socketFactory,
            anchors,
            pins,
        )
        val fresh = Pooled(CentralRoad(door.roadKey, pools), http, resolvedTag)
        // Retired before the swap; `retire` waits a timeout before closing, so calls already taken
        // from the old pool can finish.
        retire(pooled)
        pooled = fresh
        // Starts the silence clock for the new road; `replaceASilentPoolBeforeAPress` measures
        // from it.
        poolSilence.madePool(fresh.road, clock())
        lastRoad = fresh.road
        lastRoadTag = fresh.tag
        Journal.say(
            TAG,
            "central: calls go by the ${fresh.tag} road (pool ${fresh.road.pool}, door ${source.name.lowercase(Locale.ROOT)})",
        )
        return fresh
    }

    // Nothing to do when no pool existed yet, for example after `renewPoolLocked` already set
    // `pooled` to null.
    private fun retire(old: Pooled?) {
        if (old == null) return
        // Lets calls taken from the old pool finish before its sockets close.
        raceScope.launch {
            // The wait runs on `raceScope`, so the retiring caller does not block while holding
            // `lock`.
            delay(CentralSession.resourceTimeout)
            old.http.dispatcher.executorService.shutdown()
            old.http.connectionPool.evictAll()
        }
    }

    // A cancellation while this coroutine is still active came from inside the race (a probe or
    // child), and is treated as "nobody"; if the race itself is cancelled it is re-thrown.
    private suspend fun resolveOrNobody(): Boolean =
        try {
            resolve()
        } catch (e: CancellationException) {
            if (!currentCoroutineContext().isActive) throw e
            nobody("the race ended in a cancellation from inside (${e.javaClass.simpleName})")
        } catch (e: Exception) {
            nobody("the race threw (${e.javaClass.simpleName})")
        }

    private fun nobody(why: String): Boolean {
        // Keeps whatever door is current and marks the race as having found nobody.
        val tag = keepTheRoad()
        Journal.say(TAG, "central: $why; the race found nobody — calls go by the $tag road the app had")
        // False means listeners hear no door move.
        return false
    }

    private fun keepTheRoad(): String = synchronized(lock) {
        lastRaceFoundNobody = true
        // Called for its side effect: it makes sure a door is resolved before its tag is read.
        currentLocked()
        resolvedTag
    }

    /** Races the doors; true when the winner moved the door. */
    private suspend fun resolve(): Boolean {
        // The fingerprint keys the front cache and the race record; the identity (`road`) keys
        // silent-door memory and the VLESS rotation.
        val fingerprint = network.fingerprint()
        val road = network.identity()
        // Each input that fails to read degrades the race rather than aborting it: no known
        // servers, no pings, no carry picture.
        val known = try {
            servers()
        } catch (e: Exception) {
            Log.w(TAG, "central: the cached server list does not read (${e.javaClass.simpleName}); racing without its fronts")
            emptyList()
        }
        val pings = try {
            rtt()
        } catch (e: Exception) {
            Log.w(TAG, "central: the last pings do not read (${e.javaClass.simpleName}); the fronts go unranked by ping")
            emptyMap()
        }
        val seam = doors()
        val carry = if (seam != null) {
            try {
                seam.carry()
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "central: the carry sweep's picture does not read (${e.javaClass.simpleName}); racing as if nothing was measured",
                )
                null
            }
        } else {
            null
        }
        // Ranks fronts from the known servers by last ping and the carry picture on this road,
        // yielding fronts, doubtful ones and whether doors go before the doubtful.
        val ranked = DoorOrder.rank(known, pings, carry?.let { DoorOrder.CarryPicture.of(it) }, road)
        val direct = directAddresses()
        if (deadDirect() != null) {
            Log.i(
                TAG,
                "central: a debug switch says Central's own address is dead — the direct candidate dials its stand-in, and a door remembered there is left out",
            )
        }
        // Unlike `currentLocked`, name-based remembered doors are not filtered out here.
        val remembered = cache.lastGood(fingerprint)?.takeIf { admissible(it) }
        val seeded = seededFronts
        // Handles opened here stay open until the `finally` below closes all of them except a
        // winner's.
        val opened = openVLESSDoors(seam, known, carry, fingerprint, road)
        // The handle of the VLESS door that won; it stays open past the race.
        var kept: Long? = null
        try {
            val tagged = CandidateList.buildTagged(
                direct, ranked.fronts, ranked.doubtful, seeded, remembered, expectedHost, apiHost,
                opened.doors, ranked.doorsBeforeDoubtful,
            )
            // Silent-door memory splits the candidates into rounds; the first holds those not
            // known silent on this road, the later ones hold the silent doors.
            val rounds = silentDoors.rounds(tagged, road)
            val first = rounds.firstOrNull() ?: emptyList()
            val held = rounds.drop(1).flatten()
            val ledger = ProbeLedger()
            val started = System.nanoTime()
            val probing: suspend (CentralCandidate) -> Boolean = { probe(it, ledger) }
            // Only the first round gets the grace window behind a winner and the predicate that
            // marks VLESS doors; held rounds race with the budget alone.
            val firstWinner = ControlPlaneRace().win(
                first.map { it.candidate }, 200.milliseconds, budget, grace, { it.via != null }, probing,
            )
            var winner = firstWinner
            // Held-back rounds race only while nobody has answered.
            var heldRounds = 0
            // Held rounds run one after another and stop at the first winner or once the race is
            // cancelled.
            for (round in rounds.drop(1)) {
                if (winner != null || !currentCoroutineContext().isActive) break
                winner = ControlPlaneRace().win(round.map { it.candidate }, 200.milliseconds, budget) { probing(it) }
                heldRounds++
            }
            val seconds = secondsSince(started)
            // Rows cover every candidate, held ones included, with whatever the ledger recorded,
            // so probes cut short by the budget still show.
            val finished = DoorRace(fingerprint, seconds, DoorRace.rows(first + held, ledger.facts, winner), clock())
            lastRace = finished
            val picked = opened.picked
            // Rotation learns only from races that were not cancelled, and is told whether the
            // first round produced a winner.
            if (picked != null && currentCoroutineContext().isActive) {
                synchronized(lock) {
                    doorRotation.note(
                        picked,
                        opened.doors.mapNotNull { it.via?.nodeID }.toSet(),
                        ledger.facts,
                        firstWinner != null,
                    )
                }
            }
            val won = winner
            // The winner's source is looked up by equality among all candidates; a missing match
            // leaves the source null and the tag falls to the own-machine, VLESS or front cases.
            val wonSource = if (won != null) (first + held).firstOrNull { it.candidate == won }?.source else null
            val wonTag = won?.let { tagOf(it, wonSource) }
            val keptTag = if (won == null) keepTheRoad() else null
            // Example: two spent doors give " passing over 2 that failed"; zero gives an empty
            // string, so the summary omits it.
            val passedOver = if (opened.passedOver > 0) " passing over ${opened.passedOver} that failed" else ""
            val ahead = if (ranked.doorsBeforeDoubtful) " ahead of the doubtful" else ""
            // Example: 3 held candidates over 2 later rounds with one raced gives ", 3 that
            // carried nothing held for when nobody else answers — raced in 1 of 2 rounds".
            val heldNote = if (held.isEmpty()) {
                ""
            } else {
                ", ${held.size} that carried nothing held for when nobody else answers" +
                    if (heldRounds > 0) " — raced in $heldRounds of ${rounds.size - 1} rounds" else ""
            }
            val verdict = wonTag?.let { "won by $it" }
                ?: "NOBODY ANSWERED (calls go by the $keptTag road the app had)"
            // Locale.ROOT keeps the decimal point fixed, so 1.26 seconds prints "1.3s" on any
            // device locale.
            lastRaceSummary = String.format(
                Locale.ROOT,
                "race on %s: %d candidates (%d central addresses, %d fronts by ping, %d doubtful last, %d seeded, %d doors%s%s, remembered %s%s) — %s in %.1fs; %d/%d started, %d answered",
                fingerprint,
                first.size + held.size,
                direct.size,
                ranked.fronts.size,
                ranked.doubtful.size,
                seeded.size,
                opened.doors.size,
                passedOver,
                ahead,
                if (remembered != null) "yes" else "no",
                heldNote,
                verdict,
                seconds,
                finished.started,
                first.size + held.size,
                finished.answered,
            )
            Journal.say(TAG, "central: $lastRaceSummary")
            // A race with no winner leaves the door as it was; `keepTheRoad` already marked it as
            // having found nobody.
            if (won == null) return false
            val before = synchronized(lock) { currentLocked() }
            // Only non-VLESS winners are remembered for this network; a VLESS door's handle does
            // not outlive its bridge session.
            if (won.via == null) cache.remember(won, fingerprint)
            val (moved, replaced) = synchronized(lock) {
                lastRaceFoundNobody = false
                val now = currentLocked()
                // Moved means a different base URL or a different VLESS handle; two doors on the
                // same address through different handles count as a move.
                val moved = before.baseURL != won.baseURL || before.via?.handle != won.via?.handle
                // The answered stamp belongs to the previous door, so it is cleared when the door
                // or its road key changes.
                if (moved || before.roadKey != won.roadKey) answeredAt = null
                resolved = won
                doorSource = DoorSource.Race
                resolvedTag = wonTag ?: TAG_FRONT
                // The winner's handle is spared by the `finally` below.
                kept = won.via?.handle
                // When the previous door was a VLESS door with another handle, it is closed later
                // by `retireDoor`, giving calls on it time to finish.
                val replaced = now.via != null && now.via?.handle != won.via?.handle
                moved to (if (replaced) now else null)
            }
            if (replaced != null) retireDoor(replaced, seam)
            return moved
        } finally {
            // Runs on every exit, including cancellation and exceptions, so opened handles other
            // than the winner's are closed.
            closeDoors(opened.doors, kept, seam)
        }
    }

    /** Opens the rotation's pick of VLESS doors toward Central's own address. */
    private fun openVLESSDoors(
        seam: Doors?,
        servers: List<Server>,
        carry: NodeCarrySweep?,
        fingerprint: String,
        road: String,
    ): OpenedDoors {
        // No seam, an "unknown" fingerprint, or no usable own address all mean no VLESS doors this
        // race.
        if (seam == null) return OpenedDoors.none
        if (fingerprint == "unknown") return OpenedDoors.none
        val own = ownAddress() ?: return OpenedDoors.none
        val proven = VLESSDoorPick.proven(carry)
        // The rotation picks under `lock` because `noteWireFailure` and `noteRoad` touch it there;
        // the spent count is reported as doors passed over.
        val (pick, spent) = synchronized(lock) {
            doorRotation.pick(servers, proven, road) to doorRotation.spent.size
        }
        val byID = servers.associateBy { it.id }
        val doors = ArrayList<CentralCandidate>()
        for (id in pick.doors) {
            // Ids missing from the known servers, or that the bridge cannot open (null), are
            // skipped, so fewer doors may open than were picked.
            val server = byID[id] ?: continue
            val opened = seam.bridge.open(server, 0) ?: continue
            doors.add(
                CentralCandidate(
                    own.baseURL, own.expectedHost, own.hostHeader,
                    CentralCandidate.VLESSDoor(id, opened.port, opened.handle),
                ),
            )
        }
        return OpenedDoors(doors, pick, spent)
    }

    // Unlike `direct()`, this ignores the dead address and has no fallback to the expected host
    // name: no accepted address means null.
    private fun ownAddress(): CentralCandidate? {
        for (address in centralAddresses()) {
            CentralCandidate.address(address, expectedHost, apiHost)?.let { return it }
        }
        return null
    }

    private fun closeDoors(doors: List<CentralCandidate>, except: Long?, seam: Doors?) {
        val bridge = seam?.bridge ?: return
        for (door in doors) {
            val handle = door.via?.handle ?: continue
            // A null `except` closes every handle; otherwise only the kept winner's survives.
            if (except == null || handle != except) bridge.close(handle)
        }
    }

    /** Closes a replaced VLESS door after [doorRetirement]. */
    private fun retireDoor(door: CentralCandidate, seam: Doors?) {
        // Non-VLESS doors have nothing to close.
        val handle = door.via?.handle ?: return
        val bridge = seam?.bridge ?: return
        raceScope.launch {
            // The delay lets calls still riding the replaced door finish before its handle closes.
            delay(doorRetirement)
            bridge.close(handle)
        }
    }

    private suspend fun probe(candidate: CentralCandidate, ledger: ProbeLedger): Boolean {
        val started = System.nanoTime()
        val result = try {
            probeDetailed(candidate)
        } catch (e: CancellationException) {
            // A cancelled probe still gets a ledger row, marked cancelled with no byte count,
            // before the cancellation propagates.
            ledger.add(DoorProbeFact(candidate, false, secondsSince(started), "cancelled", true, probeBytes, null))
            throw e
        }
        ledger.add(
            DoorProbeFact(
                candidate, result.ok, secondsSince(started), result.why, result.cancelled, probeBytes, result.received,
            ),
        )
        return result.ok
    }

    /** Reads the first [probeBytes] of [probePath] through [candidate]. */
    private suspend fun probeDetailed(candidate: CentralCandidate): ProbeResult {
        // Each probe builds its own short-lived client with the probe timeout; when dialling an
        // address it is held to the expected name with the same anchors and pins as pools.
        val named = candidate.baseURL.host == candidate.expectedHost
        var builder = CentralSession.diagnostic(probeTimeout, candidate, socketFactory).newBuilder()
        if (!named) {
            builder = CentralSession.holdToName(builder, candidate.expectedHost, anchors, pins)
        }
        val http = builder.build()
        val url = candidate.baseURL.newBuilder().addPathSegments(probePath.trimStart('/')).build()
        val request = Request.Builder()
            .url(url)
            .header("Host", candidate.expectedHost)
            .header("Range", "bytes=0-${probeBytes - 1}")
            .get()
            .build()
        val call = http.newCall(request)
        try {
            try {
                call.awaitResponse().use { response ->
                    val status = response.code
                    // The body is read before the status check, so even a refused status reports
                    // how many bytes arrived.
                    val received = readUpTo(response, call, probeBytes)
                    // Only 206 or 200 passes; a 404 gives the reason "status 404".
                    if (status != 206 && status != 200) {
                        return ProbeResult(false, "status $status", false, received)
                    }
                    // A short body fails; 20000 bytes gives "only 20000B of 32768B".
                    if (received < probeBytes) {
                        return ProbeResult(false, "only ${received}B of ${probeBytes}B", false, received)
                    }
                    return ProbeResult(true, "", false, received)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other exceptions fail the probe with their class name as the reason, and
                // DoorProbeFact decides whether they amount to a cancellation of this call.
                return ProbeResult(false, e.javaClass.simpleName, DoorProbeFact.isCancellation(e, call), null)
            }
        } finally {
            // Runs on every path, shutting down the throwaway client's dispatcher and sockets.
            http.dispatcher.executorService.shutdown()
            http.connectionPool.evictAll()
        }
    }

    /** Reads at most [limit] bytes of the body and returns how many arrived; a cancelled
     *  caller cancels the call so the blocking read ends. */
    private suspend fun readUpTo(response: Response, call: Call, limit: Int): Int = coroutineScope {
        // The blocking read runs on the IO dispatcher so this coroutine can still be cancelled
        // while it waits.
        val reading = async(Dispatchers.IO) {
            // No body counts as zero bytes received.
            val source = response.body?.source() ?: return@async 0
            val buffer = ByteArray(8192)
            var total = 0
            while (total < limit) {
                // Each read is capped by what remains, so the total never exceeds `limit`; a full
                // 32768-byte body takes four 8 KiB reads.
                val read = source.read(buffer, 0, minOf(buffer.size, limit - total))
                if (read == -1) break
                total += read
            }
            total
        }
        try {
            reading.await()
        } catch (e: CancellationException) {
            // Cancelling the call ends the blocking read on the other thread before the
            // cancellation goes on.
            call.cancel()
            throw e
        }
    }

    /** A call failed on the wire: weighs it against the current door and recovers if the
     *  policy says so. */
    fun noteWireFailure(kind: WireFailureKind, origin: WireFailureOrigin?) {
        // Held across the whole weighing, so the door, pool timestamps and race state cannot
        // change mid-decision.
        synchronized(lock) {
            val door = currentLocked()
            if (origin != null) {
                // A failure on some other door says nothing about the current one.
                if (!origin.isAbout(door)) return
                val renewed = lastPoolRenewal
                // A call that left before the latest renewal rode the old pool, so it is no
                // evidence against the new one.
                if (renewed != null && origin.startedAt.isBefore(renewed)) {
                    Journal.say(
                        TAG,
                        "central: a call begun before the pool was renewed failed on the wire — no verdict about the door",
                    )
                    return
                }
                val departed = origin.network
                // When the call left on a road the device no longer uses, the failure belongs to
                // the old road.
                if (departed != null && departed != network.identity()) {
                    Journal.say(
                        TAG,
                        "central: a call that left by ${roadWord(departed)} failed on the wire after the road moved — no verdict about the door",
                    )
                    return
                }
            }
            val fingerprint = network.fingerprint()
            var trigger: CentralRecoveryPolicy.Trigger = CentralRecoveryPolicy.Trigger.WireFailure
            if (kind == WireFailureKind.DoorWentSilent) {
                trigger = CentralRecoveryPolicy.Trigger.DoorWentSilent
                // Only when this rule says the silence lies with the door itself is the door noted
                // silent.
                val silenceIsTheDoors = ControlPlaneHandover.silenceIsTheDoors(
                    door.baseURL.host, door.via == null, ControlPlaneHandover.Session.None, false, null,
                )
                val road = origin?.network ?: network.identity()
                // The journal line appears only the first time the door is noted silent on this
                // road.
                if (silenceIsTheDoors && noteSilentDoorLocked(door, fingerprint, road)) {
                    Journal.say(
                        TAG,
                        "central: the $resolvedTag door took a call and answered nothing — raced on this road only when no other door answers",
                    )
                }
            }
            val decision = CentralRecoveryPolicy.decide(
                trigger, clock(), lastRecovery, race?.isActive == true, fingerprint, false, lastPoolRenewal,
            )
            // The fresh-pool rule may change the policy's decision given the trigger and origin.
            val adjusted = freshPoolFirst.apply(decision, trigger, origin)
            if (!adjusted.recover) return
            recoverLocked(adjusted, adjusted.reason)
        }
    }

    fun noteFailure(error: Throwable) {
        // Only client errors that count as wire failures are forwarded, with kind Other and no
        // origin, so none of the origin checks apply.
        if (error is CentralClientError && error.isWireFailure) {
            noteWireFailure(WireFailureKind.Other, null)
        }
    }

    /** A call got an answer: feeds the silence rule and stamps the current door. */
    fun noteAnswered(origin: WireFailureOrigin) {
        synchronized(lock) {
            // Every answer feeds the silence rule for its road, whether or not it concerns the
            // current door.
            poolSilence.heard(origin.road, clock())
            freshPoolFirst.noteAnswer(origin)
            if (origin.isAbout(currentLocked())) {
                val answered = answeredAt
                val finished = lastRace?.finishedAt
                // The stamp is set once per race: if it already postdates the last race's finish
                // it is kept, so `answeredAt` shows the first answer since that race.
                if (answered != null && (finished == null || answered.isAfter(finished))) return
                answeredAt = clock()
            }
        }
    }

    /** The network observer's news about the road. */
    fun noteRoad(now: String) {
        synchronized(lock) {
            sayRoadLocked(now)
            val before = lastRoadSeen
            // "unknown" is never stored, so dropping to no network and returning to the same road
            // does not count as a move.
            if (now != "unknown") lastRoadSeen = now
            // A moved road makes what was learned about the old one no evidence here.
            if (before != null && before != now && now != "unknown") {
                // All three are per-road knowledge and are dropped together.
                silentDoors.forget()
                doorRotation.forget()
                freshPoolFirst.forget()
            }
            // The policy decides unless this is the first known road after a race that found
            // nobody; that case renews the pool and owes a race outright.
            if (before != null || now == "unknown" || !lastRaceFoundNobody) {
                val trigger = CentralRecoveryPolicy.Trigger.RoadChanged(before ?: "unknown", now)
                val decision = CentralRecoveryPolicy.decide(
                    trigger, clock(), lastRecovery, race?.isActive == true, now, false, lastPoolRenewal,
                )
                if (!decision.recover) return
                recoverLocked(decision, "the road changed (now ${kindOf(now)})")
                return
            }
            Journal.say(
                TAG,
                "central: the first known road after a race that found nobody — new pool, the doors raced on the next call",
            )
            renewPoolLocked()
            // A race already running is left to finish; otherwise one is owed and stamped as a
            // recovery.
            if (race?.isActive != true) {
                lastRecovery = clock()
                raceOwed = true
            }
        }
    }

    /** Journals the road when it differs from the last one named. */
    private fun sayRoadLocked(now: String) {
        // Example: "x:1" then "x:2" gives "network: x → x · another network", while "x:1" then
        // "unknown" gives "network: x → no network".
        val before = roadSaid
        if (before == now) return
        roadSaid = now
        val after = roadWord(now)
        Journal.say(
            TAG,
            if (before == null) {
                "network: seed · $after"
            } else if (roadWord(before) == after) {
                "network: $after → $after · another network"
            } else {
                "network: ${roadWord(before)} → $after"
            },
        )
    }

    // The text before the first colon, or the whole string when there is none.
    private fun kindOf(road: String): String = road.substringBefore(':')

    private fun roadWord(road: String): String =
        if (road == "unknown") "no network" else kindOf(road)

    private fun recoverLocked(decision: CentralRecoveryPolicy.Decision, reason: String) {
        // Example: a decision that renews and races gives "new pool, the doors raced on the next
        // call"; one that does neither gives an empty scope.
        val scope = listOfNotNull(
            if (decision.renewPool) "new pool" else null,
            if (decision.raceDoors) "the doors raced on the next call" else null,
        ).joinToString(", ")
        Journal.say(TAG, "central: $reason — $scope")
        if (decision.renewPool) renewPoolLocked()
        if (decision.raceDoors) {
            lastRecovery = clock()
            raceOwed = true
        }
    }

    /** Drops the pool; the next ride builds a fresh one. Called under [lock]. */
    private fun renewPoolLocked() {
        // Stamping the renewal time makes later failures from calls begun before it carry no
        // verdict in `noteWireFailure`.
        val now = clock()
        lastPoolRenewal = now
        // The silence clock restarts with no road until `pooledLocked` builds the next pool.
        poolSilence.madePool(null, now)
        retire(pooled)
        pooled = null
    }

    /** Renews the pool when it has heard nothing for long enough; true when it did. */
    fun replaceASilentPoolBeforeAPress(): Boolean {
        synchronized(lock) {
            val now = clock()
            val since = poolSilence.since
            // Nothing happens when no silence is being timed or the rule says not yet.
            if (since == null || !poolSilence.pressReplaces(now)) return false
            // Whole seconds, truncated: 95.8 s of silence reads as 95.
            val seconds = java.time.Duration.between(since, now).toMillis() / 1000L
            Journal.say(TAG, "central: the pool has heard nothing from Central for $seconds s — new pool before the press")
            renewPoolLocked()
        }
        return true
    }

    /** Notes a silent non-VLESS door on [road] and forgets it as remembered for [on];
     *  true when it was not known silent before. */
    private fun noteSilentDoorLocked(candidate: CentralCandidate, on: String, road: String): Boolean {
        // VLESS doors are never noted silent.
        if (candidate.via != null) return false
        val key = candidate.baseURL.absoluteString
        val silent = silentDoors.isSilent(key, road)
        silentDoors.note(key, road)
        // A remembered door that went silent is dropped from the cache for this network, so the
        // next `currentLocked` on it falls back to the direct door.
        if (cache.lastGood(on)?.baseURL == candidate.baseURL) cache.forget(on)
        // True only the first time this door is noted silent on the road.
        return !silent
    }
}
