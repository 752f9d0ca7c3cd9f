package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.PublicPlace
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toKotlinDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * Asks which public address this device appears from, through the tunnel or off it,
 * and classifies the answer: tunneled, leaking, direct, and so on.
 *
 * Through the tunnel the answer is compared with the last direct address; an equal
 * address reads as a leak unless the exit may share that address. A leak and a
 * failure are each asked once more after [secondLook] before they stand.
 */
class EgressLocator(
  private val probe: suspend (useTunnel: Boolean) -> PublicPlace,
  private val now: () -> Instant = { Instant.now() },
  private val sleep: suspend (Duration) -> Unit = { delay(it) },
) {

  /** There is no central URL to ask. Not recorded as a failure and not retried. */
  sealed class Unavailable : Exception(null, null, false, false) {
    /**
     * Suppression and stack-trace writing are off, so this one shared object can be thrown
     * repeatedly without gathering a trace or suppressed errors.
     */
    data object NoCentralURL : Unavailable()
  }

  /** What the last probe found for the current state. */
  sealed interface Reading {
    /**
     * Only Leaking counts; SameAddress shares the address without being a leak.
     */
    val isLeak: Boolean
      get() = this is Leaking

    val tone: Tone
      get() = when (this) {
        Unknown, is NotCarried, is SameAddress, is RussianOnly -> Tone.Neutral
        Unreachable, is Direct -> Tone.Warning
        is Tunneled -> Tone.Good
        is Leaking -> Tone.Bad
        SilentThroughTunnel -> Tone.Bad
      }

    val headline: String
      get() = when (this) {
        Unknown -> "Checking your address…"
        Unreachable -> "Couldn’t check — this network can’t reach ValsaLia"
        is Direct -> "Your IP is exposed"
        is Tunneled -> "You appear as"
        is Leaking -> "Traffic is not going through the VPN"
        is NotCarried -> "Your address is unchanged — this node is not a way out"
        is SameAddress -> "You appear where you did without the VPN — this node shares your network"
        is RussianOnly -> "Russian addresses alone go through the VPN"
        SilentThroughTunnel -> "Nothing came back through the tunnel"
      }

    val state: String
      get() = when (this) {
        Unknown -> "checking…"
        Unreachable -> "couldn’t check"
        is Direct -> "exposed"
        is Tunneled -> "via VPN"
        is Leaking -> "NOT through the VPN"
        is NotCarried -> "unchanged — this node carries only itself"
        is SameAddress -> "unchanged — this node shares your network"
        is RussianOnly -> "unchanged — Russian addresses alone go through the VPN"
        SilentThroughTunnel -> "nothing came back through the tunnel"
      }

    val network: String?
      get() = place?.networkLabel

    val detail: String?
      get() = place?.addressLine

    val place: PublicPlace?
      get() = null

    data object Unknown : Reading
    data class Tunneled(override val place: PublicPlace) : Reading

    /** A probe through the tunnel failed before anything was read for this state. */
    data object SilentThroughTunnel : Reading

    /** Through the tunnel the address equals the last direct one. */
    data class Leaking(override val place: PublicPlace) : Reading

    /** Connected over a node that carries no internet traffic. */
    data class NotCarried(override val place: PublicPlace) : Reading

    /**
     * Only Russian addresses go through the tunnel, and the address is the direct one
     * or no direct one is known.
     */
    data class RussianOnly(override val place: PublicPlace) : Reading

    /** Measured off the tunnel. */
    data class Direct(override val place: PublicPlace) : Reading

    /** A probe off the tunnel failed before anything was read for this state. */
    data object Unreachable : Reading

    /** Through the tunnel the address equals the direct one, and the exit may share it. */
    data class SameAddress(override val place: PublicPlace) : Reading

    /** How severe a reading is. */
    enum class Tone { Neutral, Good, Warning, Bad }
  }

  // Each setter replaces the whole Published snapshot, so collectors of [published] get every
  // field together.
  var reading: Reading
    get() = state.value.reading
    private set(value) {
      state.value = state.value.copy(reading = value)
    }

  var isProbing: Boolean
    get() = state.value.isProbing
    private set(value) {
      state.value = state.value.copy(isProbing = value)
    }

  var lastDirectPlace: PublicPlace?
    get() = state.value.lastDirectPlace
    private set(value) {
      state.value = state.value.copy(lastDirectPlace = value)
    }

  var lastFailure: Failure?
    get() = state.value.lastFailure
    private set(value) {
      state.value = state.value.copy(lastFailure = value)
    }

  /** True once a probe has failed, until a probe succeeds. */
  var unanswered: Boolean = false
    // Kept out of [published], so collectors are not told when it changes.
    private set

  /** @property serial the count of failed probes when this one failed. */
  data class Failure(
    val throughTunnel: Boolean,
    val error: String,
    val seconds: Duration,
    val retrying: Boolean,
    internal val serial: Long,
  ) {
    /** The debug log's line: what was asked, how it failed, what happens next. */
    val logLine: String
      get() {
        // BigDecimal keeps the double's exact value, and HALF_EVEN rounds ties to even: 1.25 s
        // prints "1.2" and 0.75 s prints "0.8".
        val line = "egress: the probe " +
          (if (throughTunnel) "through the tunnel" else "off the tunnel") +
          " failed after " +
          BigDecimal(seconds.toDouble(DurationUnit.SECONDS)).setScale(1, RoundingMode.HALF_EVEN).toPlainString() +
          " s — " + error
        return if (retrying) "$line · asking once more" else line
      }
  }

  data class Published(
    val reading: Reading,
    val isProbing: Boolean,
    val lastDirectPlace: PublicPlace?,
    val lastFailure: Failure? = null,
  )

  private data class Ask(
    val connected: Boolean,
    val carriesInternet: Boolean,
    val exitMayShareThisAddress: Boolean,
    val routing: RussianRouting,
  )

  private val state = MutableStateFlow(Published(Reading.Unknown, false, null))
  val published: StateFlow<Published> = state.asStateFlow()

  private var generation = 0  // a newer probe supersedes older ones

  private var askSerial: Long = 0
  private var asking: Pair<Ask, Long>? = null
  private var failures: Long = 0
  private var lastDirectIP: String? = null
  private var leakConfirmed = false
  private var measuredAt: Instant? = null
  private var measuredConnected: Boolean? = null
  private var retriedThisState = false

  internal var inFlight: Job? = null
    private set

  /**
   * Probes the public address for the given state. An unchanged state measured less
   * than [minimumInterval] ago is left alone unless [force]d.
   */
  suspend fun refresh(
    connected: Boolean,
    force: Boolean = false,
    carriesInternet: Boolean = true,
    exitMayShareThisAddress: Boolean = false,
    routing: RussianRouting = RussianRouting.Everything,
  ) {
    val russianOnly = routing == RussianRouting.OnlyRussia
    val sameState = measuredConnected == connected
    // A new state starts from Unknown with its own single retry and leak check. measuredConnected
    // is null before the first measurement, so the first call always lands here.
    if (!sameState) {
      reading = Reading.Unknown
      retriedThisState = false
      leakConfirmed = false
    }
    if (!force && sameState && !isStale()) return
    val ticket = ++generation
    isProbing = true
    try {
      val started = now()
      val place = try {
        probe(connected)
      } catch (e: Exception) {
        // Rethrows only if this coroutine itself is cancelled. A cancellation raised inside the
        // probe while this coroutine is active is dropped below without counting as a failure.
        if (e is CancellationException) coroutineContext.ensureActive()
        // A newer refresh has started, so this result is dropped.
        if (ticket != generation) return
        if (isCancellation(e)) return
        // No failure is recorded and there is no retry. The reading stays as it was, but the state
        // still counts as measured.
        val unavailable = e is Unavailable.NoCentralURL
        if (!unavailable) {
          unanswered = true
          failures += 1
          lastFailure = Failure(
            throughTunnel = connected && !russianOnly,
            error = SessionDesk.wire(e),
            seconds = java.time.Duration.between(started, now()).toKotlinDuration(),
            retrying = !retriedThisState,
            serial = failures,
          )
        }
        if (!unavailable && !retriedThisState) {
          retriedThisState = true
          // Marked as measured before the retry so the nested call sees the same state and keeps
          // retriedThisState. Otherwise a first probe of a new state would reset it and retry
          // without end.
          measuredConnected = connected
          sleep(secondLook)
          // A refresh started during the wait has taken over, so this one gives up its retry.
          if (ticket == generation) {
            // The injected sleep need not check for cancellation, so a cancelled job stops here
            // before asking again.
            coroutineContext.ensureActive()
            refresh(connected, true, carriesInternet, exitMayShareThisAddress, routing)
          }
          return
        }
        // A final failure counts as a measurement, so an unforced refresh of this state waits
        // [minimumInterval].
        measuredAt = now()
        // Only an empty reading becomes a failure reading; a result already shown for this state
        // stays after a failure.
        if (reading == Reading.Unknown && !unavailable) {
          reading = if (connected && !russianOnly) Reading.SilentThroughTunnel else Reading.Unreachable
        }
        measuredConnected = connected
        return
      }
      if (ticket != generation) return
      unanswered = false
      // Only an off-tunnel reading sets the direct address that later readings are compared
      // against.
      if (!connected) {
        lastDirectIP = place.ip
        lastDirectPlace = place
      } else if (measuresOwnAddressToo(connected, routing)) {
        // The direct address is taken too; a failure here only leaves the old one.
        val direct = try {
          probe(false)
        } catch (e: Exception) {
          // A failed direct probe is not recorded, and the leak check below then uses the older
          // direct address, or none.
          if (e is CancellationException) coroutineContext.ensureActive()
          null
        }
        if (ticket != generation) return
        if (direct != null) {
          lastDirectIP = direct.ip
          lastDirectPlace = direct
        }
      }
      val next = classify(place, connected, lastDirectIP, carriesInternet, exitMayShareThisAddress, russianOnly)
      if (next.isLeak && !leakConfirmed) {
        // A first leak is only reported once a second look agrees.
        leakConfirmed = true
        // Marked as measured for the same reason as the failure retry: the nested call must see
        // the same state so leakConfirmed survives and a second leak is reported.
        measuredConnected = connected
        sleep(secondLook)
        if (ticket == generation) {
          coroutineContext.ensureActive()
          refresh(connected, true, carriesInternet, exitMayShareThisAddress, routing)
        }
        return
      }
      // A later leak again needs its own second look.
      if (!next.isLeak) leakConfirmed = false
      reading = next
      measuredConnected = connected
      measuredAt = now()
    } finally {
      // A retry runs as a nested refresh with a newer ticket, so only the innermost call clears
      // the flag.
      if (ticket == generation) isProbing = false
    }
  }

  /**
   * Launches a probe for this state, replacing the one in flight. An identical ask
   * still in flight is left alone unless [force]d.
   */
  fun schedule(
    scope: CoroutineScope,
    connected: Boolean,
    carriesInternet: Boolean = true,
    exitMayShareThisAddress: Boolean = false,
    routing: RussianRouting = RussianRouting.Everything,
    force: Boolean = false,
    settle: Duration = Duration.ZERO,
  ) {
    val ask = Ask(connected, carriesInternet, exitMayShareThisAddress, routing)
    // Ask is a data class, so an equal ask still in flight is skipped. askEnded clears it when
    // that job ends.
    if (!force && asking?.first == ask) return
    // Worked out before the new job starts, against the last measured state.
    val settleFor = settleDelay(settle, measuredConnected, connected)
    // The old job's finally calls askEnded with its own serial, which no longer matches, so the
    // new ask stays in place.
    inFlight?.cancel()
    val serial = askSerial + 1
    askSerial = serial
    asking = ask to serial
    // ATOMIC: the job runs its finally even when cancelled before it starts.
    inFlight = scope.launch(start = CoroutineStart.ATOMIC) {
      try {
        sleep(settleFor)
        refresh(connected, force, carriesInternet, exitMayShareThisAddress, routing)
      } finally {
        askEnded(serial)
      }
    }
  }

  /** Clears the ask only while it still names the job that made it. */
  private fun askEnded(serial: Long) {
    val current = asking
    if (current != null && current.second == serial) asking = null
  }

  private fun isStale(): Boolean {
    // A state never measured counts as stale.
    val at = measuredAt ?: return true
    // The state is stale at exactly [minimumInterval]: a state measured 5 s ago is probed again.
    return java.time.Duration.between(at, now()).toKotlinDuration() >= minimumInterval
  }

  companion object {
    /**
     * A locator that asks the central whoami service. A missing base URL fails with
     * [Unavailable.NoCentralURL].
     */
    fun central(
      baseURL: (useTunnel: Boolean) -> HttpUrl?,
      hostHeader: (useTunnel: Boolean) -> String? = { null },
      session: (useTunnel: Boolean) -> WhoamiSession,
    ): EgressLocator = EgressLocator({ useTunnel ->
      session(useTunnel).whoamiPlace(baseURL(useTunnel) ?: throw Unavailable.NoCentralURL, hostHeader(useTunnel))
    })

    /** The least time between probes of an unchanged state, unless forced. */
    val minimumInterval: Duration = 5.seconds

    /** The wait before a failure or a first leak is asked once more. */
    private val secondLook: Duration = 2.seconds

    /** A connected probe also measures the direct address when all but Russia goes through the tunnel. */
    internal fun measuresOwnAddressToo(connected: Boolean, routing: RussianRouting): Boolean =
      connected && routing == RussianRouting.AllButRussia

    /** The configured settle applies only when the state changed since the last measurement. */
    internal fun settleDelay(configured: Duration, measuredConnected: Boolean?, connected: Boolean): Duration =
      if (measuredConnected != null && measuredConnected != connected) configured else Duration.ZERO

    /**
     * Reads [place] against the state it was measured in and the last direct address.
     * Through the tunnel an address equal to [lastDirectIP] is a leak, unless the exit
     * may share that address.
     */
    internal fun classify(
      place: PublicPlace,
      connected: Boolean,
      lastDirectIP: String?,
      carriesInternet: Boolean = true,
      exitMayShareThisAddress: Boolean = false,
      russianOnly: Boolean = false,
    ): Reading {
      if (!connected) return Reading.Direct(place)
      // Checked before any address comparison, so an unchanged address on such a node is never a
      // leak.
      if (!carriesInternet) return Reading.NotCarried(place)
      // When the direct address is unknown or equal, the reading is RussianOnly. A different
      // address falls through to Tunneled.
      if (russianOnly && (lastDirectIP == null || lastDirectIP == place.ip)) return Reading.RussianOnly(place)
      return if (lastDirectIP != null && lastDirectIP == place.ip) {
        if (exitMayShareThisAddress) Reading.SameAddress(place) else Reading.Leaking(place)
      } else {
        Reading.Tunneled(place)
      }
    }

    /** A cancelled probe is neither a failure nor a reading. */
    internal fun isCancellation(error: Throwable): Boolean = error is CancellationException
  }

  interface WhoamiSession {
    suspend fun whoamiPlace(baseURL: HttpUrl, hostHeader: String?): PublicPlace
  }
}
