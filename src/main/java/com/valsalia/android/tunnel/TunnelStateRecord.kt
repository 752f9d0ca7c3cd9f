package com.valsalia.android.tunnel

/**
 * What is written about the tunnel: its state and the pid of the process it belongs to.
 *
 * [onDemandWait] is whether an on-demand wait was pending; [press] is the time stamped with it.
 */
data class TunnelStateRecord(
    val state: TunnelState,
    val pid: Int,
    val onDemandWait: Boolean = false,
    val press: Long = 0,
) {
    /**
     * written leaves press at 0 and drops the wait for a held error, so a held error is never
     * recorded with a pending on-demand wait.
     */
    companion object {
        /**
         * What a process should write the moment after it moves to [state].
         *
         * The wait is not kept when [state] is a held error.
         */
        fun written(state: TunnelState, pid: Int, waiting: Boolean): TunnelStateRecord =
            TunnelStateRecord(
                state,
                pid,
                waiting && (state as? TunnelState.Error)?.held != true,
            )
    }
}
