package com.valsalia.android.ui.dashboard

import android.content.Context
import com.valsalia.android.tunnel.CountersAnswer
import com.valsalia.android.tunnel.TunnelTrafficClient
import com.valsalia.android.tunnel.Unanswered

/**
 * [CounterAsker] backed by the traffic client: [open] binds the service and
 * reports whether it did, [ask] makes the one request, and [unbind] tears down.
 * [counters] is one answer per call.
 */
internal class TrafficClientAsker(
    open: () -> Boolean,
    private val ask: suspend () -> CountersAnswer,
    private val unbind: () -> Unit,
) : CounterAsker {

    /** Production wiring: a [TunnelTrafficClient] bound to [context]. */
    constructor(context: Context) : this(TunnelTrafficClient(context))

    /**
     * One client supplies all three steps, so binding, asking and closing always act on the same
     * instance.
     */
    private constructor(client: TunnelTrafficClient) : this(client::open, client::counters, client::close)

    // The bind decides whether there is anything to ask: with no service to ask
    // there is an honest "not connected" answer without a round trip.
    private val bound: Boolean = open()

    /**
     * bound is fixed at construction, so a failed bind is never retried here; every call answers
     * NoTunnel until a new asker is made.
     */
    override suspend fun counters(): CountersAnswer =
        if (bound) ask() else CountersAnswer.Unavailable(Unanswered.NoTunnel)

    /**
     * Unbinds even when open returned false.
     */
    override fun close() = unbind()
}
