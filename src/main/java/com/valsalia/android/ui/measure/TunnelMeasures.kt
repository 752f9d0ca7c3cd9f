package com.valsalia.android.ui.measure

import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.tunnel.MeasureSessionFacts
import com.valsalia.android.tunnel.MeasureTarget
import com.valsalia.android.tunnel.PingResult
import com.valsalia.android.tunnel.TransferDirection
import com.valsalia.android.tunnel.TransferProgress
import com.valsalia.android.tunnel.TransferResult
import com.valsalia.android.tunnel.TunnelFetchResult
import com.valsalia.android.tunnel.TunnelLookupResult

/**
 * The seam for measurements taken through the real tunnel — lookup, ping,
 * fetch and transfer. Every measuring call is asynchronous, takes a command
 * [session] value and returns a [MeasureAnswer].
 */
interface TunnelMeasures {
    /**
     * Only the measuring calls, progress and session suspend. stopTransfer, stopNow and close are
     * plain functions, so code that cannot suspend, such as a cancel path, can call them. A
     * transfer is addressed by an Int id in both progress and stopTransfer.
     */
    val link: Int

    /** Name lookup through the tunnel. */
    suspend fun lookup(name: String, session: Long): MeasureAnswer<TunnelLookupResult>

    /** [count] ping samples through the tunnel, [spacingMs] apart. */
    suspend fun ping(url: String, count: Int, spacingMs: Long, session: Long): MeasureAnswer<PingResult>

    /** A fetch of [target] through the tunnel. */
    suspend fun fetch(target: MeasureTarget, session: Long): MeasureAnswer<TunnelFetchResult>

    /**
     * A timed transfer in [direction] over [streams] streams, capped by [budgetBytes]
     * and [timeoutMs]. [onStarted] is called when the transfer begins.
     */
    suspend fun transfer(
        direction: TransferDirection,
        url: String,
        streams: Int,
        budgetBytes: Long,
        timeoutMs: Long,
        session: Long,
        onStarted: (Int) -> Unit,
    ): MeasureAnswer<TransferResult>

    /** Live progress for an in-flight transfer. */
    suspend fun progress(transferId: Int, session: Long): MeasureAnswer<TransferProgress>

    /** The tunnel session facts. */
    suspend fun session(): MeasureAnswer<MeasureSessionFacts>

    /** Cancel an in-flight transfer by [transferId]. */
    fun stopTransfer(transferId: Int)

    /** Stop every in-flight measurement at once. */
    fun stopNow()

    /** Release the measurement context. */
    fun close()
}
