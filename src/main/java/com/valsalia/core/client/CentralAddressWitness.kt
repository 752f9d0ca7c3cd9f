package com.valsalia.core.client

import com.valsalia.core.config.PrefixComplement
import com.valsalia.core.config.ReachTargets
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Request
import okhttp3.Response

/**
 * Learns Central's address from the app's own traffic. Each okhttp call to a
 * teachable Central name gets this EventListener, which records the literal the
 * connection actually used and whether the call succeeded, and hands a witnessed
 * literal to [sink].
 *
 * Names outside `ReachTargets.centralNames` are passed over, and no witness is
 * made while [sink] is unset.
 */
public class CentralAddressWitness private constructor(private val requestHost: String) : EventListener() {
    /**
     * Written in one callback and read in finish, which may run on another thread. Volatile makes
     * the write visible there.
     */
    @Volatile private var remoteAddress: String? = null
    @Volatile private var statusCode: Int? = null

    override fun connectionAcquired(call: Call, connection: Connection) {
        val address = connection.route().socketAddress.address
        // Fires again for each connection the call acquires, so the last one acquired is the one
        // recorded.
        this.remoteAddress = address?.let { remoteAddressOf(it) }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        // A later response overwrites an earlier one, so a 3xx followed by a 200 leaves 200.
        this.statusCode = response.code
    }

    override fun callEnd(call: Call) = finish(failed = false)

    override fun callFailed(call: Call, ioe: IOException) = finish(failed = true)

    private fun finish(failed: Boolean) {
        // The sink is read again here. If it was cleared after forRequest, the observation is
        // dropped.
        observation(requestHost, statusCode, failed, remoteAddress)
            ?.let { sink?.invoke(it) }
    }

    public companion object {
        /** Receives witnessed literals. While unset, [forRequest] declines. */
        @Volatile
        public var sink: ((String) -> Unit)? = null

        /** A witness for requests to teachable hosts, or null to pass unobserved. */
        public fun forRequest(req: Request): CentralAddressWitness? {
            // With no sink, no listener is attached at all.
            if (sink == null) return null
            val host = req.url.host
            return if (teachable(host)) CentralAddressWitness(host) else null
        }

        /**
         * A host that is already a literal teaches nothing. The name match ignores case.
         */
        internal fun teachable(host: String): Boolean =
            CentralAddressBook.literal(host) == null &&
                ReachTargets.centralNames.any { host.equals(it, ignoreCase = true) }

        /**
         * The witnessed literal when this attempt is worth keeping, null
         * otherwise: a host that isn't teachable, a failed call and anything
         * short of a 2xx teach nothing.
         */
        public fun observation(
            requestHost: String?,
            statusCode: Int?,
            failed: Boolean,
            remoteAddress: String?,
        ): String? {
            // Checked again because observation is public and can be called with any host.
            if (requestHost == null || !teachable(requestHost)) return null
            // 204 teaches, while 304 or a missing status teaches nothing.
            if (failed || statusCode == null || statusCode !in 200 until 300) return null
            val bytes = remoteAddress ?: return null
            // A scoped v6 string from remoteAddressOf contains "%" and is rejected here, so scoped
            // peers never teach.
            return CentralAddressBook.literal(bytes)
        }

        /** Renders the peer address as a literal through [PrefixComplement.ntop],
         *  re-attaching a v6 scope by interface name, or by index when no name is known. */
        internal fun remoteAddressOf(address: InetAddress): String {
            return if (address is Inet4Address) {
                PrefixComplement.ntop(address.address, PrefixComplement.Family.V4)
            } else {
                val bare = PrefixComplement.ntop(address.address, PrefixComplement.Family.V6)
                // Only an Inet6Address carries a scope.
                val inet6 = address as? Inet6Address ?: return bare
                // A scopeId of 0 means no scope, so nothing is appended.
                val scope = inet6.scopedInterface?.name ?: inet6.scopeId.takeIf { it != 0 }?.toString()
                if (scope != null) "$bare%$scope" else bare
            }
        }
    }
}
