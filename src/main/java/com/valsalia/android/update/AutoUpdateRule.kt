package com.valsalia.android.update

import com.valsalia.android.tunnel.AutoConnect
import com.valsalia.android.tunnel.TunnelState

/**
 * The conditions for handing an update to [ApkInstaller] without asking, as a single
 * reading with every input visible.
 */
object AutoUpdateRule {
    private val CONSENT_TAKEN: () -> Boolean = { true }

    /**
     * The decision itself from what was observed on the device. [tunnelComesBack] is only
     * asked while the tunnel is up, [otherVpnHandedOver] only while it is down.
     */
    fun decide(
        sdk: Int,
        disclosureAccepted: Boolean,
        onScreen: Boolean,
        canInstall: Boolean,
        unmeteredNetwork: Boolean,
        busy: Boolean,
        tunnelUp: Boolean,
        tunnelComesBack: () -> Boolean,
        otherVpnHandedOver: () -> Boolean,
    ): AutoUpdateVerdict =
        when {
            // Checks run top to bottom and the first one that fails is the verdict, so reordering
            // them changes which reason is reported.
            !ApkInstaller.silentCapable(sdk) -> AutoUpdateVerdict.OldAndroid
            !disclosureAccepted -> AutoUpdateVerdict.NoDisclosure
            onScreen -> AutoUpdateVerdict.OnScreen
            !canInstall -> AutoUpdateVerdict.NoPermission
            !unmeteredNetwork -> AutoUpdateVerdict.NoUnmeteredNetwork
            busy -> AutoUpdateVerdict.Busy
            // Short-circuiting keeps tunnelComesBack from being asked while the tunnel is down,
            // and otherVpnHandedOver from being asked while it is up.
            tunnelUp && !tunnelComesBack() -> AutoUpdateVerdict.VpnWouldStayOff
            !tunnelUp && otherVpnHandedOver() -> AutoUpdateVerdict.OtherVpnUp
            else -> AutoUpdateVerdict.Go
        }

    /**
     * The same decision, read from the app's own state. While [handingOver], the busy check
     * is not asked.
     */
    fun conditions(r: AutoUpdateReads, handingOver: Boolean = false): AutoUpdateVerdict {
        // These are read once, so decide and both deferred lambdas see the same disclosure and
        // tunnel state.
        val disclosure = r.disclosureAccepted()
        val tunnel = r.tunnel()
        return decide(
            sdk = r.sdk,
            disclosureAccepted = disclosure,
            onScreen = r.onScreen(),
            canInstall = r.canInstall(),
            unmeteredNetwork = r.unmeteredNetwork(),
            busy = !handingOver && r.busy(),
            tunnelUp = tunnelUp(tunnel),
            tunnelComesBack = {
                comesBack(
                    tunnel,
                    afterUpdate = afterUpdate(r, disclosure),
                    alwaysOnStart = alwaysOnStart(r, disclosure),
                )
            },
            otherVpnHandedOver = { r.otherVpnUp() && afterUpdate(r, disclosure).connects },
        )
    }

    /**
     * Connecting counts as up, so it gets the same comes-back check as Connected.
     */
    fun tunnelUp(state: TunnelState): Boolean =
        state is TunnelState.Connected || state is TunnelState.Connecting

    /** The tunnel comes back if it is always-on and would start that way, or if auto-connect
     *  would bring it up after the update. */
    internal fun comesBack(
        state: TunnelState,
        afterUpdate: AutoConnect.Verdict,
        alwaysOnStart: AutoConnect.Verdict,
    ): Boolean {
        val alwaysOn = when (state) {
            is TunnelState.Connected -> state.alwaysOn
            is TunnelState.Connecting -> state.alwaysOn
            else -> false
        }
        // For example, an always-on tunnel whose alwaysOnStart does not connect still passes if
        // afterUpdate connects; otherwise this is false.
        return (alwaysOn && alwaysOnStart.connects) || afterUpdate.connects
    }

    private fun afterUpdate(r: AutoUpdateReads, disclosureAccepted: Boolean): AutoConnect.Verdict {
        val enabled = r.autoConnect()
        // Held and startChosen are read only when ready; otherwise false is passed for both.
        val ready = enabled && r.signedIn()
        return AutoConnect.decide(
            enabled,
            ready,
            disclosureAccepted,
            false,
            ready && r.held(),
            ready && r.startChosen(),
            false,
            CONSENT_TAKEN,
        )
    }

    private fun alwaysOnStart(r: AutoUpdateReads, disclosureAccepted: Boolean): AutoConnect.Verdict {
        // Passes true as enabled, so the autoConnect setting does not enter this verdict.
        val signedIn = r.signedIn()
        return AutoConnect.decide(
            true,
            signedIn,
            disclosureAccepted,
            false,
            false,
            signedIn && r.startChosen(),
            false,
            CONSENT_TAKEN,
        )
    }
}
