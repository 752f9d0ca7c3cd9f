package com.valsalia.android.carry

import android.util.Log
import com.valsalia.core.engines.NodeCarryBridge
import com.valsalia.core.engines.ProbeCalls

object TunnelGoProbes {

    /** The shim's name, handed to the Go probe table. */
    const val LIBRARY = ":tunnel's probe shim"

    private const val TAG = "ValsaLiaTunnel"

    /**
     * Route the bridge's probes to the :tunnel probe natives.
     *
     * Returns false, and logs why, when this process is not :tunnel.
     */
    fun install(interfaceIndex: suspend () -> Int?): Boolean =
        install(TunnelProbeNatives, interfaceIndex)

    /** Installs with the given natives; the public install passes TunnelProbeNatives. */
    internal fun install(
        natives: ProbeNatives,
        interfaceIndex: suspend () -> Int?,
    ): Boolean {
        // Checked before anything is installed, so outside :tunnel the bridge is never given this
        // table; false is returned and the refusal text is logged under ValsaLiaTunnel.
        TunnelProcess.refusal("The fleet's probes of :tunnel (TunnelGoProbes)")?.let {
            Log.w(TAG, it)
            return false
        }
        NodeCarryBridge.install(
            table(natives),
            { FleetProbe.credential },
            interfaceIndex,
        )
        return true
    }

    internal fun table(natives: ProbeNatives): ProbeCalls =
        GoProbes.table(natives, LIBRARY)
}
