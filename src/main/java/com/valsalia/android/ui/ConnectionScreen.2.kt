package com.valsalia.android.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.valsalia.android.tunnel.TunnelPlan
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.home.HomeSessionNaming
import com.valsalia.android.ui.session.FleetWords
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.ForeignVPN
import com.valsalia.core.logic.SessionDesk
import com.valsalia.core.logic.SessionWord
import com.valsalia.core.models.HomeOutcome
import com.valsalia.core.models.Server
import java.util.Locale

/**
 * The handler that carries out each [ConnectStep] the view model asks for: permission and
 * consent requests, and system screens.
 */
@Composable
fun rememberConnectSteps(viewModel: AppViewModel): (ConnectStep) -> Unit {
    val context = LocalContext.current
    // Holds the current step handler so the launcher callbacks can reach it.
    val afterGrants = remember { arrayOfNulls<(ConnectStep) -> Unit>(1) }
    // Only RESULT_OK counts as consent; a cancel or any other result code is a refusal.
    val consentRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> viewModel.onConsentAnswered(result.resultCode == android.app.Activity.RESULT_OK) }
    // Routes through afterGrants so the view model's later steps reach the handler from the latest
    // composition rather than the one captured when this lambda was built.
    val dispatch: (ConnectStep) -> Unit = { step -> afterGrants[0]?.invoke(step) }
    // The granted flag is ignored: the view model picks the next step either way, and that step is
    // run by the current handler.
    val notificationsRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { afterGrants[0]?.invoke(viewModel.onNotificationsAnswered(dispatch)) }
    val steps: (ConnectStep) -> Unit = { step: ConnectStep ->
        when (step) {
            ConnectStep.None -> {}
            ConnectStep.AskNotifications -> try {
                notificationsRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
            } catch (e: ActivityNotFoundException) {
                // No screen can take the request, so this counts as answered and the connect flow
                // goes on instead of stalling.
                afterGrants[0]?.invoke(viewModel.onNotificationsAnswered(dispatch))
            }
            is ConnectStep.AskConsent -> try {
                consentRequest.launch(step.intent)
            } catch (e: ActivityNotFoundException) {
                viewModel.onConsentUnavailable()
            } catch (e: IllegalStateException) {
                // launch throws IllegalStateException when the launcher is not registered with a
                // live activity; the view model is told the consent cannot be asked.
                viewModel.onConsentLauncherGone()
            }
            is ConnectStep.OpenScreen -> openSystemScreen(context, step.intent)
        }
    }
    // Reassigned on every composition because the launcher callbacks are registered once and would
    // otherwise keep calling a stale handler.
    afterGrants[0] = steps
    return steps
}

/**
 * Opens an OS screen the same way the permission steps do: catch the refusal, never crash.
 */
fun openSystemScreen(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (e: RuntimeException) {
        Log.w("ValsaLiaUI", "update: ${intent.action} did not open (${e.javaClass.simpleName})")
    }
}

private fun failureShown(
    state: TunnelState,
    screenError: String?,
    watched: Boolean,
): Boolean = when {
    // A screen error is always a failure — unless the tunnel is running or connecting.
    screenError != null
        && state !is TunnelState.Connected
        && state !is TunnelState.Connecting -> true

    // Otherwise only a watched visit shows a failure: an Error, or a Disconnected
    // carrying a reason other than the takeover warning.
    !watched -> false
    state is TunnelState.Error -> true
    state is TunnelState.Disconnected -> state.reason?.isNotBlank() == true && !isWarning(state)
    else -> false
}

internal fun heroStatus(
    state: TunnelState,
    screenError: String?,
    watched: Boolean,
): String {
    val failureShown = failureShown(state, screenError, watched)
    // With no fleet reading, a connected tunnel stuck on the network still says so.
    val position = FleetWords.orb(state, failureShown)
        ?: if (!failureShown && state is TunnelState.Connected && state.waitingForNetwork) "reconnecting, waiting for network" else null
    return SessionWord.status(
        false,
        failureShown,
        false,
        false,
        when (state) {
            is TunnelState.Connected -> SessionDesk.SystemStatus.Connected
            is TunnelState.Connecting -> SessionDesk.SystemStatus.Connecting
            is TunnelState.Disconnected, is TunnelState.Error -> SessionDesk.SystemStatus.Disconnected
        },
        position,
    )
}

/**
 * Assembles what the screen shows for the tunnel [state].
 *
 * [watched] tells whether this visit watched the tunnel: only then does a tunnel that went
 * down show its reason or the takeover warning.
 */
internal fun statusText(
    state: TunnelState,
    screenError: String?,
    now: Long,
    watched: Boolean = false,
    /** The chosen target, named while the tunnel is down. */
    target: String? = null,
    /** The walk's place, named while an AI fleet session runs. */
    walkPlace: String? = null,
    /** What carries the connected tunnel; it leads the subtitle. */
    transport: String? = null,
    /** Another VPN app seen on the device; its line leads the notice when present. */
    foreignVpn: ForeignVPN.Verdict = ForeignVPN.Verdict.None,
    /** When the current connect attempt went busy. Null outside an attempt. */
    busySince: Long? = null,
): StatusText {
    val heroStatus = heroStatus(state, screenError, watched)
    // Tone and screenNote key off the word "error" in the hero label, so changing that wording
    // changes both.
    val heroSaysError = heroStatus.contains("error")
    // The screen error, unless the hero line already says "error".
    val screenNote = if (screenError != null && !heroSaysError) screenError else null
    // A home error prefers the short text of its outcome and falls back to state.text when there
    // is no outcome.
    val failureDetail =
        if (state is TunnelState.Error) {
            (if (state.target is TunnelTarget.Home) state.outcome?.let { HomeOutcome(it) }?.short else null)
                ?: state.text
        } else if (state is TunnelState.Disconnected && !isWarning(state)) {
            // May be null; a reason that is only the takeover warning is left out here.
            state.reason
        } else {
            null
        }
    // A name is shown only while the tunnel is up or coming up.
    val currentName =
        when (state) {
            is TunnelState.Error -> null
            is TunnelState.Connected -> activeName(state.target, state.place, state.name)
            is TunnelState.Disconnected -> null
            is TunnelState.Connecting -> activeName(state.target, state.place, state.name)
        }
    // A stopped tunnel names the chosen target; a running AI fleet session names the walk place.
    val targetName =
        if (state is TunnelState.Disconnected || state is TunnelState.Error) {
            target
        } else if (walkPlace != null && FleetWords.fleetOf(state)?.ai == true) {
            walkPlace
        } else {
            null
        }
    val connectedState = state as? TunnelState.Connected
    // Only a connected tunnel has a subtitle. The transport comes first; the second part is the
    // screen note, else a non-blank notice, else the always-on line. When both parts are absent
    // the joined text is empty and becomes null.
    val subtitle = connectedState?.let {
        listOfNotNull(
            transport,
            screenNote ?: it.notice?.takeIf(String::isNotBlank)
                ?: if (it.alwaysOn) "Always-on VPN is on. It is turned off in Android's VPN settings." else null,
        ).joinToString(" · ").ifEmpty { null }
    }
    // A fleet peer that does not answer.
    val unreachable =
        FleetWords.fleetOf(state)
            ?.takeIf { it.phase == FleetSessionReport.Phase.NotAnswering }
            ?.let { "Not answering" }
    val pinned =
        when (state) {
            is TunnelState.Connected -> state.alwaysOn
            is TunnelState.Connecting -> state.alwaysOn
            else -> false
        }
    // This must match the reason checked by isWarning exactly, or the warning is never shown.
    val followingYourActivity = watched && isWarning(state) && !heroSaysError
    // A screen error always wins; a failure detail shows only on a watched visit, and an empty
    // string means no detail.
    val foregroundDetail = screenError ?: (if (watched) failureDetail else null) ?: ""
    val connectedSince = connectedState?.since
    // A competing VPN speaks first; otherwise the takeover warning explains itself.
    val foreignLine = foreignVpn.takeIf { it.isPresent }?.sublineText
        ?: if (followingYourActivity) "The VPN was turned off by the system or by another VPN app." else null
    return StatusText(
        label = heroStatus,
        accessibilityHeadline =
            heroWords(
                heroStatus,
                foregroundDetail,
                subtitle,
                targetName,
                currentName,
                connectedSince,
                now,
                foreignLine,
                screenNote ?: unreachable,
                busySince,
                pinned,
            ),
        tone =
            when {
                // The order sets priority: a failure outranks the takeover warning, which outranks
                // busy, which outranks up.
                heroSaysError || screenError != null -> Tone.Failed
                followingYourActivity -> Tone.Warning
                // Busy is recognised by a substring of the label, so any label containing
                // "connecting" reads as busy.
                heroStatus.contains("connecting") || heroStatus.contains("testing") -> Tone.Busy
                connectedSince != null -> Tone.Up
                else -> Tone.Idle
            },
    )
}

/**
 * The name of the place a tunnel is on: a home by its session title, anything else by
 * [placeOf].
 */
private fun activeName(target: TunnelTarget, place: String, name: String): String? =
    if (target is TunnelTarget.Home) {
        // A blank session name falls back to the place.
        HomeSessionNaming.title(name.ifBlank { place })
    } else {
        placeOf(place, name)
    }

/**
 * The place line's words — the home's title, else the server's place. `null` is nothing
 * to visit at all.
 */
internal fun heroTarget(server: Server?, home: HomeSessionNaming.ShownHome?): String? =
    home?.let { HomeSessionNaming.title(it.name) } ?: server?.let { TunnelPlan.placeOf(it) }

/**
 * The time the hero went busy, kept across recompositions.
 */
@Composable
fun rememberBusySince(status: String, clock: () -> Long): Long? {
    val local = remember { BusyClock() }
    // Gets the stored start time so the clock keeps running across recompositions instead of
    // restarting.
    val busySince = ConnectHero.busyClock(status, true, local.since, clock())
    // Written only after the composition commits, so an abandoned composition never records a
    // start time.
    SideEffect { local.since = busySince }
    return busySince
}

/**
 * Whether the tunnel went down because the system or another VPN app turned it off,
 * recognized by the reason it carries.
 */
internal fun isWarning(state: TunnelState): Boolean =
    state.let { it as? TunnelState.Disconnected }?.reason ==
        "The VPN was turned off by the system or by another VPN app."

/** [place], else [name], both trimmed; blank is treated as absent. */
private fun placeOf(place: String, name: String): String? =
    place.trim().ifEmpty { name.trim() }.ifEmpty { null }

/**
 * What the primary button shows for [state], and whether it can be pressed.
 *
 * @param pending an action is already under way
 * @param hasTarget a chosen destination exists
 * @param signingOut the account is signing out
 * @param connectAllowed connecting is allowed at all
 */
internal fun connectButton(
    state: TunnelState,
    pending: Boolean,
    hasTarget: Boolean,
    signingOut: Boolean,
    connectAllowed: Boolean = true,
): ButtonModel {
    // Pending work or a sign-out disables every button. An always-on tunnel also keeps Disconnect
    // and Cancel disabled.
    val free = !pending && !signingOut
    return when (state) {
        is TunnelState.Connected -> ButtonModel(
            label = "Disconnect",
            action = ButtonAction.Disconnect,
            enabled = free && !state.alwaysOn,
        )
        is TunnelState.Connecting -> ButtonModel(
            label = "Cancel",
            action = ButtonAction.Cancel,
            enabled = free && !state.alwaysOn,
        )
        else -> ButtonModel(
            "Connect",
            ButtonAction.Connect,
            free && hasTarget && connectAllowed,
            hasTarget,
        )
    }
}
