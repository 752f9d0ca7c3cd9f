package com.valsalia.android.ui.measure

import android.content.Context
import com.valsalia.android.tunnel.MeasureAnswer
import com.valsalia.android.tunnel.MeasureSessionFacts
import com.valsalia.android.tunnel.MeasureTarget
import com.valsalia.android.tunnel.PingResult
import com.valsalia.android.tunnel.TransferDirection
import com.valsalia.android.tunnel.TransferProgress
import com.valsalia.android.tunnel.TransferResult
import com.valsalia.android.tunnel.TunnelFetchResult
import com.valsalia.android.tunnel.TunnelLookupResult
import com.valsalia.android.tunnel.TunnelMeasureClient

/**
 * [TunnelMeasures] over a [TunnelMeasureClient].
 *
 * The client is opened lazily, on the first measurement rather than in the constructor, so the
 * models can be constructed before there is anything to measure.
 *
 * [opened] is a plain lock rather than a coroutine mutex: it holds no suspension, so it is never
 * held across a measurement call.
 */
class ClientMeasures(private val client: TunnelMeasureClient) : TunnelMeasures {
    constructor(context: Context) : this(TunnelMeasureClient(context.applicationContext))

    private val lock = Any()
    private var opened = false

    private fun opened(): TunnelMeasureClient =
        synchronized(lock) {
            // The flag and the open() call share the lock, so concurrent first measurements open
            // the client at most once per instance.
            if (!opened) {
                opened = true
                client.open()
            }
            client
        }

    override suspend fun session(): MeasureAnswer<MeasureSessionFacts> = opened().session()

    override suspend fun fetch(
        target: MeasureTarget,
        session: Long,
    ): MeasureAnswer<TunnelFetchResult> = opened().fetch(target, session)

    override suspend fun lookup(
        name: String,
        session: Long,
    ): MeasureAnswer<TunnelLookupResult> = opened().lookup(name, session)

    override suspend fun transfer(
        direction: TransferDirection,
        url: String,
        streams: Int,
        budgetBytes: Long,
        timeoutMs: Long,
        session: Long,
        onStarted: (Int) -> Unit,
    ): MeasureAnswer<TransferResult> =
        opened().transfer(direction, url, streams, budgetBytes, timeoutMs, session, onStarted)

    override suspend fun progress(
        transferId: Int,
        session: Long,
    ): MeasureAnswer<TransferProgress> = opened().progress(transferId, session)

    override suspend fun ping(
        url: String,
        count: Int,
        spacingMs: Long,
        session: Long,
    ): MeasureAnswer<PingResult> = opened().ping(url, count, spacingMs, session)

    /**
     * Stopping and link go straight to the client and never call opened(), so they never trigger
     * open() on their own.
     */
    override fun stopTransfer(transferId: Int) = client.stopTransfer(transferId)

    override fun stopNow() = client.stopNow()

    override val link: Int
        get() = client.link

    override fun close() {
        // In-flight work is stopped first, so close() runs after no transfer is still being
        // driven.
        client.stopNow()
        client.close()
    }
}
