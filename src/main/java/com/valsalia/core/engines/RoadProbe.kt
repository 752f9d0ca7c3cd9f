package com.valsalia.core.engines

import com.valsalia.core.TaskGroup
import com.valsalia.core.logic.DNSComparison
import com.valsalia.core.logic.DirectResolution
import com.valsalia.core.logic.RoadCheckPlan
import com.valsalia.core.logic.RoadCheckResult
import com.valsalia.core.logic.RoadLeg
import com.valsalia.core.models.TrafficRecording
import com.valsalia.core.taskIsCancelled
import com.valsalia.core.withTaskGroup
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * Checks each domain of a plan three ways, in parallel:
 *
 * 1. **Past the tunnel.** A request through the capture ([Legs.ownRoad]).
 * 2. **Around the tunnel.** The same request outside the tunnel ([Legs.direct]).
 * 3. **DNS.** The tunnel's addresses compared with a direct lookup ([Legs.directDNS]).
 */
class RoadProbe(
    private val legs: Legs,
    private val concurrency: Int = 4,
    private val budget: Duration = TrafficRecording.roadCheckBudget,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    /** The clients the engine's verdicts are drawn from. */
    class Legs(
        /** Past the tunnel: through the capture. */
        val ownRoad: suspend (hostname: String) -> RoadLeg,

        /** The same request over the interface outside the tunnel. */
        val direct: suspend (hostname: String) -> RoadLeg,

        /** The direct resolver, off the tunnel. */
        val directDNS: suspend (hostname: String) -> DirectResolution?,

        /** A reason the DNS comparison is withheld, or `null` to compare. */
        val withheld: suspend () -> String? = { null },
    )

    /** Runs the plan with at most [concurrency] hosts in flight. `onProgress` receives
     * the number of finished rows. Once the budget has run out or the task is
     * cancelled, no further rows are started; the rows not measured are reported
     * as not measured. */
    suspend fun run(
        plan: RoadCheckPlan,
        onProgress: ((completed: Int) -> Unit)? = null,
    ): List<RoadCheckResult> {
        // The budget is measured from here and checked only before a new row is launched, so rows
        // already in flight always run to completion even past the budget.
        val started = timeSource.markNow()
        // Results are stored by plan index, so the returned list keeps plan order whatever order
        // rows finish in. A null slot means the row was never answered.
        val collected: MutableList<RoadCheckResult?> = MutableList(plan.items.size) { null }
        withTaskGroup<Pair<Int, RoadCheckResult>, Unit> { group ->
            var inFlight = 0
            var next = 0
            var completed = 0

            fun launch() {
                // The index is captured before incrementing so each task reports its own row.
                val index = next
                next++
                inFlight++
                val item = plan.items[index]
                group.addTask { Pair(index, measure(item, legs)) }
            }

            // The initial fill checks cancellation but not the budget. If concurrency is zero or
            // less, nothing starts and every row comes back not measured.
            while (inFlight < concurrency && next < plan.items.size) {
                if (taskIsCancelled()) break
                launch()
            }
            while (true) {
                // A null means the group has no tasks left. New rows are only launched after a
                // finish, so an empty group means the run is over.
                val finished = group.next() ?: break
                inFlight--
                completed++
                if (finished is TaskGroup.Finished.Answered) {
                    // Only answered tasks fill their slot. Any other finish leaves it null, and it
                    // is reported as cut short below.
                    val (index, result) = finished.value
                    collected[index] = result
                }
                // Progress counts every finished task, answered or not. It never exceeds the
                // number of rows launched.
                onProgress?.invoke(completed)
                // Once cancellation or the budget blocks a launch, later finishes hit the same
                // check, so no further rows start.
                if (next < plan.items.size && !taskIsCancelled() &&
                    started.elapsedNow() < budget
                ) {
                    launch()
                }
            }
        }
        // Rows never measured carry the reason the run stopped.
        val cutShort = if (taskIsCancelled()) runCancelled else budgetRanOut
        return plan.items.indices.map { index ->
            collected[index] ?: RoadCheckResult(
                name = plan.items[index].name,
                ownRoad = RoadLeg.NotMeasured(cutShort),
                direct = RoadLeg.NotMeasured(cutShort),
                dns = DNSComparison.NotMeasured(cutShort),
            )
        }
    }

    private suspend fun measure(item: RoadCheckPlan.Item, legs: Legs): RoadCheckResult =
        coroutineScope {
            // DNS and the withheld check start before the HTTP legs so they overlap with them.
            val dns = async { legs.directDNS(item.name) }
            val withheld = async { legs.withheld() }
            if (!item.httpWorthAsking) {
                // Not HTTP: both legs report the ports the flows went to.
                val port = "its flows went to port " + item.portsSeen.joinToString(", ")
                val dnsAnswer = dns.await()
                val dnsVerdict = compare(
                    tunnel = item.tunnelAddresses,
                    direct = dnsAnswer,
                    withheld = withheld.await(),
                )
                return@coroutineScope RoadCheckResult(
                    name = item.name,
                    ownRoad = RoadLeg.NotHTTP(port),
                    direct = RoadLeg.NotHTTP(port),
                    dns = dnsVerdict,
                )
            }
            val through = async { legs.ownRoad(item.name) }
            val around = async { legs.direct(item.name) }
            // Both legs are started before either is awaited, so the row takes as long as the
            // slower leg.
            val throughLeg = through.await()
            val aroundLeg = around.await()
            val dnsVerdict = compare(
                tunnel = item.tunnelAddresses,
                direct = dns.await(),
                withheld = withheld.await(),
            )

            RoadCheckResult(
                name = item.name,
                ownRoad = throughLeg,
                direct = aroundLeg,
                dns = dnsVerdict,
            )
        }

    // MARK: - Transport failures

    sealed interface FetchFailure {
        data class Dns(val word: String) : FetchFailure
        data object Timeout : FetchFailure
        data class Refused(val word: String) : FetchFailure
        data class Tls(val word: String) : FetchFailure
        data class Send(val word: String) : FetchFailure
        data class Unreachable(val word: String) : FetchFailure
        data object Cancelled : FetchFailure

        /** A failure of this device itself rather than of the network. */
        data class Local(val word: String) : FetchFailure
    }

    /** A URL loading error identified by its numeric code. */
    class URLError(val code: Code) : Exception("URLError ${code.rawValue}") {
        @JvmInline
        value class Code(val rawValue: Int) {
            companion object {
                val cancelled = Code(-999)
                val timedOut = Code(-1001)

                val cannotFindHost = Code(-1003)

                val cannotConnectToHost = Code(-1004)

                val networkConnectionLost = Code(-1005)

                val dnsLookupFailed = Code(-1006)

                val notConnectedToInternet = Code(-1009)

                val badServerResponse = Code(-1011)

                val cannotParseResponse = Code(-1017)

                val internationalRoamingOff = Code(-1018)

                val callIsActive = Code(-1019)

                val dataNotAllowed = Code(-1020)

                val secureConnectionFailed = Code(-1200)

                val serverCertificateHasBadDate = Code(-1201)

                val serverCertificateUntrusted = Code(-1202)

                val serverCertificateHasUnknownRoot = Code(-1203)

                val serverCertificateNotYetValid = Code(-1204)

                val clientCertificateRejected = Code(-1205)
            }
        }
    }

    // MARK: - Classification

    companion object {
        const val budgetRanOut = "the thirty-second budget ran out"
        const val runCancelled = "the check was cancelled"

        /** Maps a transport error to a leg. An error that is not a [URLError] is
         * reported by its own description. */
        fun classify(error: Throwable, ms: Int): RoadLeg {
            // Anything other than a URLError becomes NotHTTP, with its toString as the reason.
            val urlError = error as? URLError
                ?: return RoadLeg.NotHTTP(error.toString())
            val word = name(urlError.code)
            // Codes not listed here, such as the TLS and certificate codes or badServerResponse,
            // fall to NotHTTP carrying their name.
            val verdict = when (urlError.code) {
                // No answer from the far side.
                URLError.Code.timedOut,
                URLError.Code.cannotConnectToHost,
                URLError.Code.networkConnectionLost,
                -> RoadLeg.Silent(ms)
                // The caller's own cancellation, not a refusal of the road.
                URLError.Code.cancelled -> RoadLeg.NotMeasured("cancelled")
                // The device's own situation, which says nothing about the network.
                URLError.Code.notConnectedToInternet,
                URLError.Code.dataNotAllowed,
                URLError.Code.internationalRoamingOff,
                URLError.Code.callIsActive,
                -> RoadLeg.NotMeasured("this device: $word")
                // The name could not be resolved.
                URLError.Code.cannotFindHost,
                URLError.Code.dnsLookupFailed,
                -> RoadLeg.DnsFailed(word)
                else -> RoadLeg.NotHTTP(word)
            }
            return verdict
        }

        /** Maps a failure of the direct leg to a leg, the counterpart of [classify]. */
        fun classifyDirect(failure: FetchFailure, ms: Int): RoadLeg =
            when (failure) {
                // These mirror the no-answer codes in classify, so both legs report silence in the
                // same way.
                FetchFailure.Timeout,
                is FetchFailure.Unreachable,
                -> RoadLeg.Silent(ms)
                is FetchFailure.Dns -> RoadLeg.DnsFailed(failure.word)
                is FetchFailure.Refused -> RoadLeg.NotHTTP(failure.word)
                is FetchFailure.Tls -> RoadLeg.NotHTTP(failure.word)
                is FetchFailure.Send -> RoadLeg.NotHTTP(failure.word)
                is FetchFailure.Local -> RoadLeg.NotMeasured("this device: ${failure.word}")
                FetchFailure.Cancelled -> RoadLeg.NotMeasured("cancelled")
            }

        /**
         * Codes without a name come back as "URLError" plus the raw value, for example "URLError
         * -1100".
         */
        private fun name(code: URLError.Code): String = when (code) {
            URLError.Code.timedOut -> "timedOut"

            URLError.Code.cannotFindHost -> "cannotFindHost"

            URLError.Code.dnsLookupFailed -> "dnsLookupFailed"

            URLError.Code.cannotConnectToHost -> "cannotConnectToHost"

            URLError.Code.networkConnectionLost -> "networkConnectionLost"

            URLError.Code.secureConnectionFailed -> "secureConnectionFailed"

            URLError.Code.serverCertificateUntrusted -> "serverCertificateUntrusted"

            URLError.Code.serverCertificateHasBadDate -> "serverCertificateHasBadDate"

            URLError.Code.serverCertificateHasUnknownRoot -> "serverCertificateHasUnknownRoot"

            URLError.Code.serverCertificateNotYetValid -> "serverCertificateNotYetValid"

            URLError.Code.clientCertificateRejected -> "clientCertificateRejected"

            URLError.Code.badServerResponse -> "badServerResponse"

            URLError.Code.cannotParseResponse -> "cannotParseResponse"

            URLError.Code.notConnectedToInternet -> "notConnectedToInternet"

            URLError.Code.dataNotAllowed -> "dataNotAllowed"

            URLError.Code.internationalRoamingOff -> "internationalRoamingOff"

            URLError.Code.callIsActive -> "callIsActive"

            else -> "URLError ${code.rawValue}"
        }

        // MARK: - DNS comparison

        /** Compares the tunnel's IPv4 addresses with the direct resolution. A
         * [withheld] reason or a missing direct answer yields no comparison. */
        fun compare(
            tunnel: List<String>,
            direct: DirectResolution?,
            withheld: String? = null,
        ): DNSComparison {
            // A withheld reason takes precedence over both a missing direct answer and a refusal.
            if (withheld != null) return DNSComparison.NotMeasured(withheld)
            if (direct == null) {
                return DNSComparison.NotMeasured("the direct resolver did not answer on the physical interface")
            }
            // A refusal carries the tunnel list unfiltered, IPv6 entries included.
            val direct = when (direct) {
                is DirectResolution.Refused -> return DNSComparison.DirectRefused(direct.rcode, tunnel)
                is DirectResolution.Addresses -> direct
            }
            // Only IPv4 addresses are compared, since the direct query asks for A.
            val inTunnel = tunnel.filterNot { ":" in it }
            // This applies only when the tunnel had answers, all of them IPv6, and the direct
            // lookup returned addresses. An empty tunnel list falls through to Differ.
            if (tunnel.isNotEmpty() && inTunnel.isEmpty() && direct.addresses.isNotEmpty()) {
                return DNSComparison.NotMeasured("the tunnel answered only IPv6; the direct query asked for A")
            }
            // A single shared address is enough for Same. For example, tunnel [a, b] and direct
            // [b, c] give Same([b]). If both sides are empty, the result is Differ with empty
            // lists.
            val overlap = inTunnel.toSet().intersect(direct.addresses.toSet())
            return if (overlap.isNotEmpty()) DNSComparison.Same(overlap.sorted(), truncated = direct.truncated)
            else DNSComparison.Differ(inTunnel, direct.addresses, truncated = direct.truncated)
        }
    }
}
