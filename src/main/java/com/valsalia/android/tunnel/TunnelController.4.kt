package com.valsalia.android.tunnel

import android.os.SystemClock
import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.client.CentralClient
import com.valsalia.core.logic.ConnectIntentGate
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.Server
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

class TunnelController(
    private val servers: (Long) -> Server?,
    private val connectIntent: suspend (Long, String) -> CentralClient.IntentResult,
    private val sdkInt: Int,
    private val clock: () -> Long,
    private val lanBypass: () -> Boolean,
    private val alwaysOn: () -> Boolean?,
    private val transportChoice: () -> TransportChoice,
    private val wgPrivateKey: () -> ByteArray,
    private val lockdown: () -> Boolean?,
    private val fleet: FleetHands,
) {
    @Volatile private var ai: AiSession? = null
    @Volatile private var fleetRun: FleetRun? = null
    @Volatile private var live: Live? = null
    private var published: TunnelState? = null
    private var routingChange = false

    private suspend fun runConnect(
        serverID: Long,
        redial: Boolean,
        systemStart: Boolean = false,
        automatic: Boolean = false,
        asn: Long? = null,
    ) {
        val current = live
        val walking = fleetRun?.takeIf { !it.ended && it.serverID == serverID }
        // A plain connect to a server whose ladder is still walking does nothing. That holds only
        // if no tunnel is up or the live tunnel belongs to that same run (checked by identity).
        if (!redial && walking != null && (current == null || current.fleet === walking)) {
            Journal.say("ValsaLiaTunnel", "connect server=$serverID: already walking its ladder; nothing to do")
            val word = walking.driver.word.value
            answerWith(if (word != null) fleetState(walking, word, null) else null, walking.press)
            return
        }
        if (current != null && current.serverID == serverID && !redial) {
            val running = current.fleet
            // A live tunnel on this server counts as connected unless its fleet run has ended. An
            // ended run falls through and dials again.
            if (running == null || !running.ended) {
                Journal.say("ValsaLiaTunnel", "connect server=$serverID: already connected; nothing to do")
                answerWith(liveState(current), live = current)
                return
            }
        }
        // This runs only after both early returns, so a no-op connect leaves the AI session alone.
        ai?.let { putDownAi(it, "a node picked by hand", "replaced") }

        val live = this.live
        val walkingHere = fleetRun?.takeIf { !it.ended && it.serverID == serverID } != null
        // A redial only makes sense while this server's tunnel is up or its ladder is walking.
        if (redial && live?.serverID != serverID && !walkingHere) {
            Log.i(
                "ValsaLiaTunnel",
                "redial server=$serverID: " +
                    (if (live == null) "no tunnel is up" else "the tunnel is on server=${live.serverID}") +
                    "; nothing to redial",
            )
            val state = if (live != null) {
                liveState(live)
            } else {
                (published as? TunnelState.Disconnected)?.copy(since = clock())
                    ?: TunnelState.Disconnected(since = clock())
            }
            publish(state)
            return
        }

        val started = SystemClock.elapsedRealtime()
        val server = servers(serverID)
        // An unknown server gives an empty place and name; the deadline label then falls back to
        // "node <id>".
        val place = server?.let { TunnelPlan.placeOf(it) } ?: ""
        val verb = if (redial) "redial" else "connect"
        // A start counts as always-on if the system started it, the current tunnel was always-on,
        // or alwaysOnLeft() says so.
        val alwaysOnStart = systemStart || live?.alwaysOn == true || alwaysOnLeft()
        publish(TunnelState.Connecting(serverID, place, server?.name ?: "", clock(), alwaysOnStart))
        armTheDeadline(server?.name ?: "node $serverID", TunnelTarget.Fleet(serverID))

        val lan = lanBypass()
        Log.i(
            "ValsaLiaTunnel",
            "$verb server=$serverID: local network ${if (lan) "off the VPN" else "through the VPN"} (lan_bypass=$lan)",
        )
        val choice = transportChoice()
        val honoured = Roads.honoured(choice)
        // When the chosen slot is not honoured, the log shows the honoured road followed by "
        // slot=" and the chosen one.
        val transport = honoured.rawValue + if (honoured != choice) " slot=${choice.rawValue}" else ""
        val routing = readRouting("$verb server=$serverID")
        if (walks) {
            runFleetConnect(serverID, server, verb, lan, choice, routing, redial, systemStart, automatic, alwaysOnStart, asn)
            return
        }

        val ready = when (
            val result = TunnelPlan.prepare(
                server, serverID, sdkInt, lan, choice, wgPrivateKey,
                asked = routing.asked, russian = routing.russian,
            )
        ) {
            is TunnelPlan.Refused -> {
                val detail = result.detail?.let { " ($it)" } ?: ""
                Journal.say(
                    "ValsaLiaTunnel",
                    "$verb server=$serverID refused: ${result.code}$detail transport=$transport",
                )
                failConnect(result.text, serverID)
                return
            }
            is TunnelPlan.Ready -> result
        }
        Journal.say(
            "ValsaLiaTunnel",
            "$verb server=$serverID plan: lan_bypass=${ready.plan.lanBypass} routes add=${ready.plan.routes.add.size}" +
                " exclude=${ready.plan.routes.exclude.size} dns=${ready.plan.dns.size}" +
                " engine=${ready.engine.word} family=${ready.family} transport=$transport",
        )
        logSplit("$verb server=$serverID", ready.plan)

        // Timed apart from started, so the Central round trip is reported separately from the
        // whole connect.
        val askedAt = SystemClock.elapsedRealtime()
        val intent = askIntent(serverID, ready.family)
        val intentMs = SystemClock.elapsedRealtime() - askedAt
        // True for anything but a fresh press by hand. The gate may then dial even when Central
        // answers NodeUnavailable.
        val pressedOrKept = redial || systemStart || automatic || routingChange
        when (ConnectIntentGate.verdict(intent, pressedOrKept)) {
            ConnectIntentGate.Verdict.Proceed -> {
                // Proceed can carry a failed intent; the error is only logged and never blocks the
                // dial.
                intent.exceptionOrNull()?.let { e ->
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$verb server=$serverID: connect-intent failed (${intentWord(e)}); dialling anyway (family=${ready.family})",
                    )
                }
            }
            ConnectIntentGate.Verdict.DialAgainstRefusal -> {
                Journal.say(
                    "ValsaLiaTunnel",
                    "$verb server=$serverID: connect-intent NodeUnavailable (family=${ready.family}); " +
                        (if (!redial && !routingChange) "a start nobody pressed" else "the session is kept") +
                        ", dialling anyway",
                )
            }
            ConnectIntentGate.Verdict.NodeUnavailable -> {
                Journal.say(
                    "ValsaLiaTunnel",
                    "$verb server=$serverID: connect-intent NodeUnavailable (family=${ready.family})",
                )
                failConnect("This server is unavailable right now. Try another one.", serverID)
                return
            }
            ConnectIntentGate.Verdict.StaleList -> {
                Journal.say("ValsaLiaTunnel", "$verb server=$serverID: connect-intent StaleList")
                failConnect("This server is no longer available to this device. Refresh the list.", serverID)
                return
            }
        }

        val where = Where(server?.country ?: "", server?.countryCode ?: "")
        // Rebuilds the plan later; only a plan of the same family may replace the one dialled now.
        val whole = {
            (
                TunnelPlan.prepare(
                    server, serverID, sdkInt, lan, choice, wgPrivateKey,
                    asked = routing.asked, russian = routing.russian, rebuild = true,
                ) as? TunnelPlan.Ready
            )?.takeIf { it.family == ready.family }
        }
        // live was read after the AI session was put down; with no tunnel up a fresh one is
        // brought up, otherwise the running one is switched.
        if (live == null) {
            bringUp(ready, started, intentMs, systemStart, where, whole)
        } else {
            switchTo(live, ready, started, intentMs, systemStart, where, whole)
        }
    }

    /** Asks Central for a connect intent; a cancellation while the job is still active counts as a failure. */
    private suspend fun askIntent(serverID: Long, family: String): Result<CentralClient.IntentResult> =
        try {
            Result.success(connectIntent(serverID, family))
        } catch (e: CancellationException) {
            // Rethrow only when this job itself is cancelled, so a superseded connect stops here.
            // A cancellation raised inside connectIntent while the job is still active becomes an
            // ordinary failed intent instead.
            if (!coroutineContext.isActive) {
                Journal.say("ValsaLiaTunnel", "connect server=$serverID: superseded while asking Central")
                throw e
            }
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * A null from alwaysOn() counts as off.
     */
    private fun alwaysOnNow(systemStart: Boolean): Boolean = systemStart || alwaysOn() == true

    /**
     * A null from lockdown() counts as off.
     */
    private fun lockdownNow(): Boolean = lockdown() == true
}
