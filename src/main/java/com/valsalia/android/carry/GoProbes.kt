package com.valsalia.android.carry

import android.util.Log
import com.valsalia.core.engines.ProbeCalls

/** The carry bridge's probe table over one process's [ProbeNatives]. */
internal object GoProbes {
    private const val TAG = "ValsaLiaTunnel"

    /**
     * Each of the bridge's calls goes to the native of its name, its arguments in the same order.
     * A begin whose natives did not load is logged under [library] before it fails.
     */
    fun table(natives: ProbeNatives, library: String): ProbeCalls = ProbeCalls(
        begin = {
            try {
                natives.begin()
            } catch (e: LinkageError) {
                Log.w(TAG, "carry: $library did not load (${e.javaClass.simpleName})")
                throw e
            }
        },
        progress = natives::progress,
        cancel = natives::cancel,
        end = natives::end,
        realityAuth = natives::realityAuth,
        vlessCarry = natives::vlessCarry,
        awgTCP = natives::awgTCP,
        pmtu = natives::pmtu,
        camouflage = natives::camouflage,
        xhttpAuth = natives::xhttpAuth,
        xhttpCarry = natives::xhttpCarry,
        wsAuth = natives::wsAuth,
        wsCarry = natives::wsCarry,
        apigwAuth = natives::apigwAuth,
        apigwCarry = natives::apigwCarry,
        awgHandshake = natives::awgHandshake,
    )
}
