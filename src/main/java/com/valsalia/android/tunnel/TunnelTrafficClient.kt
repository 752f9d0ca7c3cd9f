package com.valsalia.android.tunnel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * The foreground's side of the traffic questions: it asks the tunnel's service for its
 * counters over a Messenger and hands the answers to [TunnelAsks].
 */
class TunnelTrafficClient(
    private val binding: Binding,
    looper: Looper,
    timeoutMs: Long
) : AutoCloseable {

    companion object {
        private const val TAG = "ValsaLiaTunnel"

        /** How long a question waits for its answer. */
        const val TIMEOUT_MS = 5_000L

        /** A client over a fixed messenger, opened at once. */
        internal fun over(
            messenger: Messenger, looper: Looper, timeoutMs: Long = TIMEOUT_MS
        ): TunnelTrafficClient = TunnelTrafficClient(FixedBinding(messenger), looper, timeoutMs)
            .also(TunnelTrafficClient::open)
    }

    /** How this client reaches the server — a ServiceConnection, or a fixed Messenger in tests. */
    interface Binding {
        /** Reach the tunnel. [up] on a usable messenger, [down] once it is gone; false only if it cannot be reached at all. */
        fun open(up: (Messenger) -> Unit, down: () -> Unit, gone: () -> Unit): Boolean
        fun close()
    }

    /** Binds the tunnel's service and hands its messenger over. */
    class ServiceBinding(private val context: Context) : Binding {

        private var connection: ServiceConnection? = null

        override fun open(up: (Messenger) -> Unit, down: () -> Unit, gone: () -> Unit): Boolean {
            val bound = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) = up(Messenger(binder))
                override fun onServiceDisconnected(name: ComponentName) = down()
                // The connection does not come back by itself after these.
                override fun onBindingDied(name: ComponentName) = gone()
                override fun onNullBinding(name: ComponentName) = gone()
            }
            val intent = Intent(context, ValsaLiaVpnService::class.java)
                .setAction("com.valsalia.android.tunnel.BIND_STATE")
            // The connection is kept only when the bind went through, so close() never unbinds
            // something that was never bound.
            if (!bindReleasingRefusal(context, intent, bound, TAG)) return false
            connection = bound
            return true
        }

        override fun close() {
            // Only a bound connection is released, and clearing it makes a second close() do
            // nothing.
            connection?.let { context.unbindService(it) }
            connection = null
        }
    }

    /** Hands a fixed messenger over at once; there is nothing to unbind. */
    private class FixedBinding(private val messenger: Messenger) : Binding {
        override fun open(up: (Messenger) -> Unit, down: () -> Unit, gone: () -> Unit): Boolean {
            up(messenger)
            return true
        }
        override fun close() {}
    }

    constructor(context: Context, looper: Looper = Looper.getMainLooper()) :
        this(ServiceBinding(context.applicationContext), looper, TIMEOUT_MS)

    private val lock = Any()

    // Both guarded by lock.
    private var closed = false
    private var opened = false

    // The server's answers arrive as Messages on this handler; ones nobody waits for are counted.
    private val incoming = Messenger(Handler(looper) { message ->
        val traffic = TunnelMessenger.replyOf(message)
        // Messages that are not replies give null and are not counted. A reply counts as dropped
        // only when no question was still waiting for it.
        if (traffic != null && !asks.answered(traffic)) dropped.incrementAndGet()
        // Every message is marked handled, including ones that are not replies.
        true
    })

    /**
     * The handler reads asks and dropped only when a message arrives. That can only happen after
     * open() has sent incoming as replyTo, by which time both are set.
     */
    private val asks = TunnelAsks(timeoutMs)

    /** Answers nobody was expecting any more: late ones, or ones already overtaken. */
    private val dropped = AtomicInteger()

    internal val answersDropped: Int
        get() = dropped.get()

    /** Open the traffic line, at most once and only while open. */
    fun open(): Boolean = synchronized(lock) {
        if (closed) return false
        // A failed open leaves opened false, so a later call tries to bind again.
        if (opened) return true
        val up = binding.open(
            { messenger -> asks.up { what, arg1, arg2 ->
                val message = Message.obtain(null, what, arg1, arg2)
                // The server answers to this client's own handler, so the replies come back on its
                // looper.
                message.replyTo = incoming
                messenger.send(message)
            } },
            asks::down,
            asks::gone
        )
        opened = up
        if (!up) Log.w(TAG, "the tunnel's service would not bind for the dashboard's questions")
        return up
    }

    /** Asks the tunnel for the traffic it carried. */
    suspend fun counters(): CountersAnswer = asks.counters()

    override fun close() {
        // Once close() has set closed, open() returns false. The binding is closed only on the
        // first close() that follows a successful open, because opened is reset under the lock.
        asks.close()
        val wasOpen = synchronized(lock) {
            closed = true
            opened.also { opened = false }
        }
        if (wasOpen) binding.close()
    }
}
