package com.valsalia.android.tunnel

import com.valsalia.android.central.CentralUnreachable
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.logic.FleetAttemptTable
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.models.HomeConnectResult
import com.valsalia.core.models.HomeFailure
import com.valsalia.core.models.HomeOutcome
import com.valsalia.core.models.HomeResolveResult
import com.valsalia.core.models.HomeStage
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement

class TunnelController(
    private val engine: TunnelEngine,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
    private val roads: RoadBoard,
) {

    companion object {
        private val IPV4_WORD = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")
        private val IPV6_BRACKETED = Regex("\\[[0-9A-Za-z:.%]*:[0-9A-Za-z:.%]*\\]")

        /** Interval between engine samples. */
        val SAMPLE_EVERY: Duration = 1.seconds

        val SWEEP_SETTLE_LIMIT: Duration = 10.seconds

        val PROVIDER_ASK_SETTLE: Duration = 6.seconds

        val AI_OPERATOR_WAIT: Duration = 30.minutes

        /** First operator retry pause; later rounds double it up to [AI_OPERATOR_RETRY_MAX]. */
        val AI_OPERATOR_RETRY: Duration = 5.minutes
        val AI_OPERATOR_RETRY_MAX: Duration = 10.minutes

        /**
         * Used with matches, so the whole build must be exactly eight hex digits. Nine digits
         * report not_8_hex.
         */
        private val EIGHT_HEX = Regex("[0-9a-fA-F]{8}")

        /** The road reading used when none exists. */
        internal val NOMINAL_ROAD = TunnelRoadReading.Under(TunnelRoadReading.Route.Direct)

        /** Exact error texts and the status word each one reports. */
        private val errorWords: Map<String, String> by lazy {
            mapOf(
                "no verb question named" to "no_verb_named",
                "no active tunnel" to "no_active_tunnel",
                "API Gateway connect beta still waiting" to "beta_bootstrapping",
                "API Gateway connect beta rejected" to "beta_bridge_rejected",
                "API Gateway connect beta answer was malformed" to "beta_reply_malformed",
                "no API Gateway beta bridge address recorded" to "beta_no_bridge",
                "type a verb before Enter, or a connection ticket (prase_v2|…)" to "not_a_verb",
            )
        }

        val HOME_STUN: List<String> = emptyList()

        /** The one ASN that every asn-based recommendation names, or null when they differ or none do. */
        internal fun listsOperator(list: List<Server>): Long? =
            list.mapNotNull { it.recommendation?.takeIf { rec -> rec.basis == "asn" }?.asn }
                .distinct().singleOrNull()

        /** An engine build is reported raw only when it is eight hex digits. */
        fun versionWord(version: String): String =
            if (EIGHT_HEX.matches(version)) version else "not_8_hex"

        /** The status report's `state:` line for a tunnel state. */
        fun stateLine(state: TunnelState): String =
            when (state) {
                is TunnelState.Disconnected ->
                    "state: disconnected" +
                        (state.reason?.let { " — $it" }.orEmpty())
                is TunnelState.Connecting ->
                    "state: connecting ${state.target.word}" +
                        (state.outcome?.let { " outcome=$it" }.orEmpty())
                is TunnelState.Connected ->
                    "state: connected ${state.target.word}" +
                        (state.engine?.let { " engine=$it" }.orEmpty()) +
                        (state.road?.let { " road=$it" }.orEmpty()) +
                        nodeWords(state.name, state.country)
                is TunnelState.Error ->
                    "state: error ${state.target?.word ?: "nothing named"}" +
                        (state.outcome?.let { " outcome=$it" }.orEmpty()) +
                        " — ${errorWord(state.text)}"
            }

        /** The node's non-blank name and country as one ` — ` segment joined by `", "`,
         *  or nothing when both are blank. */
        private fun nodeWords(name: String, country: String): String {
            // A name "Oslo" with a blank country gives " — Oslo". Both present give " — Oslo, NO".
            val present = listOf(name, country).filter { it.isNotBlank() }
            return if (present.isEmpty()) "" else " — ${present.joinToString(", ")}"
        }

        /** The status word for an error's text; the not-answering phrase is matched by its ending,
         *  any other unlisted text is reported as not recorded. */
        fun errorWord(text: String): String =
            errorWords[text]
                ?: if (text.endsWith(" is not answering. Pick another node.")) {
                    "not_answering"
                } else {
                    "words_not_recorded"
                }

        /** Hides the given endpoints (longest first), then bare IPv4 and bracketed IPv6 addresses. */
        internal fun masked(line: String, endpoints: List<String>): String {
            var result = line
            // Longest first, so an endpoint that is part of a longer one cannot break the longer
            // one before it is replaced. Empty strings are dropped because replacing "" would
            // insert the mark between every character.
            for (endpoint in endpoints.filter { it.isNotEmpty() }.distinct()
                .sortedByDescending { it.length }) {
                result = result.replace(endpoint, "<endpoint>")
            }
            // Runs after the endpoints, so an endpoint holding an address is hidden whole as
            // `<endpoint>` rather than partly as `<ip>`. Octets are not range-checked, so any four
            // dotted groups of one to three digits are hidden.
            result = result.replace(IPV4_WORD, "<ip>")
            // The brackets are kept around the mark, and at least one colon is required, so a
            // bracketed word like `[abc]` stays as it is.
            result = result.replace(IPV6_BRACKETED, "[<ip6>]")
            return result
        }

        /** The operator retry pause for a round: doubled each round after the first, capped at [AI_OPERATOR_RETRY_MAX]. */
        internal fun operatorRetryPause(round: Int): Duration {
            var wait = AI_OPERATOR_RETRY
            // Rounds below 1 count as round 1. Round 1 gives 5 minutes, round 2 gives 10, and
            // round 3 and later stay at 10.
            repeat(round.coerceAtLeast(1) - 1) {
                wait = minOf(wait * 2, AI_OPERATOR_RETRY_MAX)
            }
            return wait
        }

        /**
         * The place to report: kept whole only when the phone's own door stood both [before] and
         * [after]; otherwise only its IP is reported.
         */
        internal fun reportPlace(
            place: PublicPlace,
            before: String?,
            after: String?,
        ): PublicPlace {
            // Both readings must be the phone's own door. With before "direct" and after "relay",
            // only the IP is reported.
            val phonesOwnAddressReadAndStillThere =
                before.phonesDoor() && after.phonesDoor()
            if (phonesOwnAddressReadAndStillThere) return place
            return PublicPlace(place.ip, null, null, null)
        }

        /** No landing tag, or `"direct"`, means the phone's own address. */
        private fun String?.phonesDoor(): Boolean =
            this == null || this == "direct"

        /** Whether a home failure happened on the road itself. */
        fun onTheRoad(failure: HomeFailure?): Boolean = when (failure) {
            // There is no else branch, so adding a HomeFailure value stops this from compiling
            // until it is placed on one side.
            null -> false
            HomeFailure.Unreachable, HomeFailure.PunchFailed, HomeFailure.RelayFailed,
            HomeFailure.AddressMoved -> true
            HomeFailure.WaitingForApproval, HomeFailure.Locked, HomeFailure.Local,
            HomeFailure.Simulator -> false
        }

        /** Maps a home resolution to a [HomeOutcome]. */
        fun resolveOutcome(resolved: HomeResolveResult): HomeOutcome = when {
            // Checked first, so a direct resolution awaiting approval reports waiting even when
            // its failure is Locked or Local. A pending resolution that is not direct falls
            // through to the checks below.
            resolved.direct && (resolved.stage == HomeStage.Approval || resolved.pending) ->
                HomeOutcome.WaitingForApproval
            resolved.failure == HomeFailure.Locked -> HomeOutcome.Locked
            resolved.failure == HomeFailure.Local -> HomeOutcome.Local
            else -> HomeOutcome.Unreachable
        }

        /** Maps a failed connect to a [HomeOutcome]. */
        fun turnOnOutcome(result: HomeConnectResult): HomeOutcome = when (result.failure) {
            // Any other failure, including null and Simulator, reports Unreachable.
            HomeFailure.PunchFailed -> HomeOutcome.PunchFailed
            HomeFailure.RelayFailed -> HomeOutcome.RelayFailed
            HomeFailure.AddressMoved -> HomeOutcome.AddressMoved
            HomeFailure.WaitingForApproval -> HomeOutcome.WaitingForApproval
            HomeFailure.Locked -> HomeOutcome.Locked
            HomeFailure.Local -> HomeOutcome.Local
            else -> HomeOutcome.Unreachable
        }

        /** The operator-facing words for an engine start refusal. */
        fun startRefusal(err: String): String =
            if (err == "the API Gateway door did not open") {
                "The API Gateway door did not open. Try again, or set Transport to All."
            } else {
                "The tunnel engine did not start."
            }

        /** The notice for a server switch that did not take while the tunnel stayed up. */
        fun switchNotice(place: String): String =
            if (place.isEmpty()) {
                "Could not switch servers; still connected here."
            } else {
                "Could not switch to $place; still connected here."
            }

        /** One word naming the class of an intent failure, never its message. */
        fun intentWord(e: Throwable): String = when (e) {
            is CentralUnreachable -> "central_unreachable"
            is CentralClientError.Transport -> "transport"
            is CentralClientError.Server -> "server_${e.statusCode}"
            is CentralClientError.Decoding -> "decoding"
            is CentralClientError.Unauthorized -> "unauthorized"
            is CentralClientError.Cancelled -> "cancelled"
            else -> "other"
        }
    }

    /**
     * Volatile because the token is read on whichever thread a run's coroutines resume on.
     */
    private class Press(@Volatile var token: Long)

    private class Deadline(
        val id: Long,
        val work: Job?,
        val press: Press?,
        val face: String,
        val target: TunnelTarget,
        val timer: AutoCloseable,
        val keeps: Boolean,
    )

    private val pressing = ThreadLocal<Press>()

    // The engaged AI session, or null when none is engaged.
    @Volatile private var ai: AiSession? = null

    // At most one fleet run at a time.
    @Volatile private var fleetRun: FleetRun? = null

    /** One fleet run, born with its own [driver], [job] and [end]. */
    private inner class FleetRun(
        val serverID: Long,
        val server: Server,
        val place: String,
        val name: String,
        val where: Where,
        val lan: Boolean,
        var routing: Routing,
        val systemStart: Boolean,
        val routingChanged: Boolean,
        /** Did a tunnel stand before this run began? */
        val alwaysBefore: Boolean,
        /** The tunnel word the run is reconnecting to. */
        val word: String,
        /** The AI session opened for this run, if any. */
        val ai: AiSession? = null,
    ) {
        /** The refusal terminal, if any. */
        var fatal: String? = null

        @Volatile var held: OnceFd? = null

        var plan: FleetPlan? = null

        @Volatile var rowUp: FleetAttemptTable.Row? = null

        /** The sweep currently running for this run, or null. */
        @Volatile var sweeping: RunSweep? = null

        /**
         * Captures the press of the thread that builds the run. This is null when none was set on
         * that thread.
         */
        val press = pressing.get()

        /** A child of the controller's [scope] job; a failure inside it does not cancel its siblings. */
        val job: Job = SupervisorJob(scope.coroutineContext[Job])

        /**
         * The context element restores this press into [pressing] on every thread the driver's
         * coroutines run on, so they see the press that started the run.
         */
        val driver: FleetDriver = FleetDriver(RunHands(this), roads, scope.coroutineContext + job +
            pressing.asContextElement(press))

        val end = FleetWalkEnd()

        /** When the run was born. */
        val since: Long = clock()

        /**
         * Read fresh from [end] on every access, so it is never cached.
         */
        val ended: Boolean get() = end.look().ended

        val owesItsFace: Boolean get() = owesItsFace(end.look())

        /** A failing run still owes its face while it holds the controller's [fleetRun] slot. */
        fun owesItsFace(look: FleetWalkEnd.Look): Boolean =
            look == FleetWalkEnd.Look.Failing && fleetRun === this

        /**
         * The word stays owned while the run is live, and after it ends only while it is failing
         * and still in the slot.
         */
        val ownsTheWord: Boolean get() = end.look().let { !it.ended || owesItsFace(it) }

        val target: TunnelTarget get() = TunnelTarget.Fleet(serverID)

        override fun toString(): String = "FleetRun(server=$serverID, end=${end.look()})"
    }
}
