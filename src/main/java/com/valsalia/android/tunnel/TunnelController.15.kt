package com.valsalia.android.tunnel

import android.os.SystemClock
import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.models.HomeOutcome
import com.valsalia.core.models.HomeResolveResult
import java.util.concurrent.CancellationException

class TunnelController(
    private val host: TunnelHost,
    private val sdkInt: Int,
    private val clock: () -> Long,
    private val lanBypass: () -> Boolean,
    private val home: HomeCalls? = null,
) {

    @Volatile private var fleetRun: FleetRun? = null

    @Volatile private var ai: AiSession? = null

    /** The connection the tunnel service means when a press arrives from out of the blue. */
    @Volatile private var live: Live? = null

    private var published: TunnelState? = null
    private var touched = false

    private suspend fun runConnectHome(nodeID: String, systemStart: Boolean, redial: Boolean = false) {
        val target = TunnelTarget.Home(nodeID)
        val calls = home
        // Any AI session is put down first, so it ends even when the home connect is then refused
        // for lack of a bridge.
        ai?.let { putDownAi(it, "a home node", "replaced") }
        if (calls == null) {
            Log.i("ValsaLiaTunnel", "connect home=$nodeID refused: this build raises no home node (no bridge)")
            failConnect("Home nodes are not available in this version of the app.", target)
            return
        }
        val live = this.live
        // A redial only acts on a tunnel already up on this same home node. Otherwise the current
        // state is republished: the live one, or the last Disconnected with a fresh timestamp.
        if (redial && live?.target != target) {
            Log.i(
                "ValsaLiaTunnel",
                "redial home=$nodeID: " +
                    (if (live == null) "no tunnel is up" else "the tunnel is on ${live.target.word}") +
                    "; nothing to redial",
            )
            val state = if (live != null) {
                liveState(live)
            } else {
                (published as? TunnelState.Disconnected)?.copy(at = clock())
                    ?: TunnelState.Disconnected(at = clock())
            }
            publish(state)
            return
        }
        // A plain connect to the node that is already up with a device just answers with the
        // connected state and lays nothing new.
        if (!redial && live != null && live.target == target && live.home?.device != null) {
            Journal.say("ValsaLiaTunnel", "connect home=$nodeID: already connected; nothing to do")
            answerWith(connectedState(live), live = live)
            return
        }
        // Taken before preparation, so the elapsed time includes it.
        val started = SystemClock.elapsedRealtime()
        val prep = prepareHomeConnect(nodeID)
        // Connecting is published and the deadline armed before the Refused check, so a refusal
        // still follows a Connecting state.
        publish(
            TunnelState.Connecting(
                target,
                prep.name,
                prep.name,
                clock(),
                systemStart || (live != null && live.alwaysOn) || alwaysOnLeft(),
            ),
        )
        armTheDeadline(prep.name, target)

        if (prep is HomePrep.Refused) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect home=$nodeID refused: ${prep.word}" + (prep.outcome?.let { " outcome=${it.rawValue}" } ?: ""),
            )
            failConnect(prep.text, target, prep.outcome?.rawValue)
            return
        }
        // Refused has returned above, so any other prep is Ready here.
        val ready = prep as HomePrep.Ready
        val params = ready.params
        val bypass = lanBypass()
        val routing = readRouting("connect home=$nodeID")

        // A resolve that answers after this call was abandoned is released by the bridge callback.
        val resolved = try {
            // The first lambda receives the result if it arrives after this call was abandoned,
            // and releases it.
            offThread({ releaseQuietly(calls, it.getOrNull()) }, { calls.resolve(params) })
        } catch (e: CancellationException) {
            Log.i(
                "ValsaLiaTunnel",
                "connect home=$nodeID: superseded while reading the note; the bridge lets it go when it answers",
            )
            // Cancellation is rethrown rather than turned into a failed connect, so a superseded
            // call publishes nothing.
            throw e
        }
        val result = resolved.getOrElse { e ->
            Journal.say(
                "ValsaLiaTunnel",
                "connect home=$nodeID: the bridge did not answer the resolve (${e.javaClass.simpleName})",
            )
            failConnect(HomeOutcome.Local.text, target, HomeOutcome.Local.rawValue)
            return
        }
        if (!result.ok) {
            val outcome = resolveOutcome(result)
            Journal.say(
                "ValsaLiaTunnel",
                "connect home=$nodeID: the note was not read (stage=${result.stage?.rawValue} " +
                    "outcome=${outcome.rawValue} pending=${result.pending})",
            )
            // Only a failure on the road marks the target unreachable. Other failures only fail
            // this connect.
            if (onTheRoad(result.failure)) {
                host.unreachable(target)
            }
            failConnect(outcome.text, target, outcome.rawValue)
            return
        }
        if (params.relayOnly && !result.direct) {
            Journal.say("ValsaLiaTunnel", "connect home=$nodeID: relay forced by this device's setting")
        }
        val plan = when (
            val prepared = TunnelPlan.prepareHome(
                nodeID, ready.name, result, sdkInt, bypass, routing.asked, routing.russian,
            )
        ) {
            is TunnelPlan.HomeRefused -> {
                Journal.say(
                    "ValsaLiaTunnel",
                    "connect home=$nodeID: the note cannot be installed (${prepared.detail})",
                )
                // From here on, a resolved result must be released on every failure path.
                releaseQuietly(calls, result)
                failConnect(HomeOutcome.Local.text, target, HomeOutcome.Local.rawValue)
                return
            }
            is TunnelPlan.HomeReady -> prepared.plan
        }
        Journal.say(
            "ValsaLiaTunnel",
            "connect home=$nodeID plan: lan_bypass=${plan.lanBypass} routes add=${plan.routes.add.size} " +
                "exclude=${plan.routes.exclude.size} dns=${plan.dns.size} exit=${result.exit} " +
                "direct=${result.direct} awg=${result.awg} note_age_s=${result.noteAgeSeconds} engine=home",
        )
        logSplit("connect home=$nodeID", plan)
        // With no live tunnel, a new one is brought up. Otherwise the running tunnel is switched
        // over to this node.
        if (live == null) {
            bringUpHome(calls, target, plan, result, started, systemStart, routing)
        } else {
            switchToHome(calls, live, target, plan, result, started, systemStart, routing)
        }
    }

    /** Rebuilds the whole home plan, or null when it can no longer be prepared. */
    private fun wholeHome(
        target: TunnelTarget.Home,
        plan: TunnelPlan,
        resolved: HomeResolveResult,
        routing: Routing,
    ): () -> TunnelPlan? = {
        (
            TunnelPlan.prepareHome(
                target.nodeID, plan.name, resolved, sdkInt, plan.lanBypass, routing.asked, routing.russian, true,
            ) as? TunnelPlan.HomeReady
            )?.plan
    }

    private suspend fun bringUpHome(
        bridge: HomeCalls,
        target: TunnelTarget.Home,
        plan: TunnelPlan,
        resolved: HomeResolveResult,
        started: Long,
        systemStart: Boolean,
        routing: Routing,
    ) {
        // Set before establish, so a failed attempt still counts as touched.
        touched = true
        val (laid, fd) = try {
            establishLaid(plan, { it }, "connect ${target.word}", wholeHome(target, plan, resolved, routing))
        } catch (e: Exception) {
            Journal.say("ValsaLiaTunnel", "connect ${target.word}: establish() threw ${e.javaClass.name}")
            // Any fleet run ends whether establish throws, returns null or succeeds.
            fleetRun?.let { endRun(it, "a home node was chosen") }
            releaseQuietly(bridge, resolved)
            failConnect("The system refused the tunnel settings.", target)
            return
        }
        fleetRun?.let { endRun(it, "a home node was chosen") }
        // A null descriptor is logged as missing VPN consent.
        if (fd == null) {
            Journal.say("ValsaLiaTunnel", "connect ${target.word}: establish() returned null (no VPN consent)")
            releaseQuietly(bridge, resolved)
            failConnect("VPN permission is not granted. Allow ValsaLia to set up a VPN and try again.", target)
            return
        }
        // A plan laid in place of the asked one carries the refused routing.
        raiseHome(
            bridge, target, laid, resolved, fd, started, systemStart, false,
            if (laid !== plan) routing.refused() else routing,
        )
    }
}
