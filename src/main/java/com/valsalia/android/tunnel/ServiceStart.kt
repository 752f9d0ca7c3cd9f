package com.valsalia.android.tunnel

import android.os.Build

/**
 * What a service start means, by the intent it arrives with (see
 * [ServiceStart.of]), and what a restart does after a session died.
 *
 * Kept free of `Context` / `Service` / `Intent` so the matrix is unit-tested
 * directly.
 */
internal enum class ServiceStart {
    /** Our CONNECT action. */
    Connect,

    /** Our DISCONNECT action. */
    Disconnect,

    /** The system VpnService action, as always-on delivers it. */
    SystemAlwaysOn,

    /** No intent at all: the system restarting the service. */
    Restart,

    /** Our KEEP action. */
    Keep,

    /** Any other action. */
    Other;

    /**
     * A null always-on state, as on API levels below 29, never lets go, because
     * letGoAfterAnAlwaysOnRestart needs it to be false.
     */
    internal companion object {
        /** The system VpnService action. */
        const val SYSTEM_VPN_ACTION = "android.net.VpnService"

        // The engine's own action strings.
        private const val CONNECT = "com.valsalia.android.tunnel.CONNECT"
        private const val DISCONNECT = "com.valsalia.android.tunnel.DISCONNECT"
        private const val KEEP = "com.valsalia.android.tunnel.KEEP"

        /** The kind of start, from whether an intent came and its action. */
        fun of(hasIntent: Boolean, action: String?): ServiceStart = when {
            // A missing intent is checked first, so a system restart is Restart whatever the
            // action argument holds.
            !hasIntent -> Restart
            action == CONNECT -> Connect
            action == DISCONNECT -> Disconnect
            // This is the string always-on delivers, which is why it maps to SystemAlwaysOn.
            action == SYSTEM_VPN_ACTION -> SystemAlwaysOn
            action == KEEP -> Keep
            else -> Other
        }

        /** Re-dial when a session that was up or coming up died and always-on
         *  or auto-connect still wants a tunnel. */
        fun restartDials(dead: TunnelState, alwaysOnNow: Boolean, autoConnectWants: Boolean): Boolean =
            (dead is TunnelState.Connected || dead is TunnelState.Connecting) &&
                (alwaysOnNow || autoConnectWants)

        /** Wait instead when the death was waited on, wasn't a held error,
         *  always-on is off and auto-connect wants a tunnel. */
        fun restartWaits(
            dead: TunnelState,
            waited: Boolean,
            alwaysOnNow: Boolean,
            autoConnectWants: Boolean,
        ): Boolean =
            waited && (dead as? TunnelState.Error)?.held != true &&
                !alwaysOnNow && autoConnectWants

        /** Let go when always-on is known to be off and auto-connect wants
         *  nothing. */
        fun letGoAfterAnAlwaysOnRestart(
            alwaysOnLive: Boolean?,
            autoConnectWants: Boolean,
        ): Boolean =
            alwaysOnLive == false && !autoConnectWants

        /** Always-on state from [ask] on API 29 and later; null below. */
        fun alwaysOnLive(sdkInt: Int, ask: () -> Boolean): Boolean? =
            if (sdkInt >= Build.VERSION_CODES.Q) ask() else null

        /** Whether a death is followed by a dial, a wait, or a reconcile. */
        fun afterDeath(
            dead: TunnelState,
            waited: Boolean,
            alwaysOnNow: Boolean,
            autoConnectWants: Boolean,
        ): AfterDeath =
            when {
                // Dial is tested before Wait, so a Connected or Connecting death that always-on or
                // auto-connect still wants is dialled even when it was waited on.
                restartDials(dead, alwaysOnNow, autoConnectWants) -> AfterDeath.Dial
                // Only reached when Dial failed. A dead state that isn't an Error passes the held
                // test, since its held is null and null != true.
                restartWaits(dead, waited, alwaysOnNow, autoConnectWants) -> AfterDeath.Wait
                else -> AfterDeath.Reconcile
            }

        /** Drops the foreground first, then runs the branch [then] names. */
        fun restart(
            then: AfterDeath,
            dropForeground: () -> Unit,
            dial: () -> Unit,
            wait: () -> Unit,
            reconcile: () -> Unit,
        ) {
            // The foreground is dropped before every branch, including a dial, never after it.
            dropForeground()
            when (then) {
                AfterDeath.Dial -> dial()
                AfterDeath.Wait -> wait()
                AfterDeath.Reconcile -> reconcile()
            }
        }

        /** Whether the restart is still current: the value seen at restart is
         *  the one now, and nothing is [busy]. */
        fun restartStillOurs(atRestart: Long, now: Long, busy: Boolean): Boolean =
            atRestart == now && !busy

        /** Whether the service stays sticky: only while a tunnel is wanted,
         *  and then for always-on or an auto-connect that isn't held. */
        fun sticky(autoConnect: Boolean, held: Boolean, alwaysOn: Boolean, tunnelWanted: Boolean): Boolean =
            tunnelWanted && (alwaysOn || (autoConnect && !held))
    }
}
