package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.journal.JournalLine
import com.valsalia.core.logic.ForeignVPN
import com.valsalia.core.logic.InterfaceTable
import com.valsalia.core.models.Server

/**
 * Watches the default network for ANOTHER app's VPN and names its interface in the journal.
 *
 * Each change of the verdict is told once and handed to `onVerdict`; the dedupe is by the
 * Verdict's own equality.
 */
internal class ForeignVpnWatch private constructor(
    private val session: () -> TunnelState,
    private val servers: () -> List<Server>,
    private val ourInterface: () -> String,
    private val say: (String) -> Unit,
    private val onVerdict: (ForeignVPN.Verdict) -> Unit,
) {
    private var route: DefaultRoute? = null
    private var registration: AutoCloseable? = null
    var verdict: ForeignVPN.Verdict = ForeignVPN.Verdict.None
        private set
    private var closed = false

    /** A default route was heard; it is kept and judged. */
    internal fun heard(route: DefaultRoute?) {
        if (closed) return
        this.route = route
        judge()
    }

    /** Judges the last heard route again. */
    fun judge() {
        if (closed) return
        val s = session()
        // No route heard yet counts the same as a non-VPN route: the verdict is None.
        val route = route ?: run { publish(ForeignVPN.Verdict.None); return }
        if (!route.isVpn) {
            publish(ForeignVPN.Verdict.None)
            return
        }
        val live = s.claimsLiveProcess
        // While the session claims a live process, our addresses are not gathered; an empty set
        // goes to detect along with the live flag.
        val ours = if (live) emptySet() else ourAddresses()
        // The first argument is true because a route that is not a VPN has already returned above.
        val was = ForeignVPN.detect(true, live, ours, route.table)
        // The interface table is told only when a foreign VPN first appears.
        if (was.isPresent && !verdict.isPresent) {
            tell("interfaces: ${describe(route.table)} · ours would be one of [${ours.sorted().joinToString(" ")}]")
        }
        publish(was)
    }

    /** The enrolled server list changed. */
    fun serversChanged() = judge()

    /** A connect is starting; notes the foreign VPN it will switch off, if there is one. */
    fun noteDisplacement() {
        val was = verdict
        // After close, or with no foreign VPN, nothing is noted.
        if (closed || !was.isPresent) return
        tell("connecting over ${was.headline} — Android will switch it off")
    }

    fun close() {
        // The flag is set before the registration closes, so a route heard during the close
        // returns early.
        closed = true
        registration?.close()
        registration = null
    }

    /** What OURS would be, were the report to show it: each enrolled server's tunnel address plus
     * every non-blank line of our interface; the reserved door address is added only while ANY of
     * those is held. */
    private fun ourAddresses(): Set<String> {
        val mine = mutableSetOf<String>()
        servers().forEach { mine += it.tunnelIP }
        ourInterface().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { mine += it }
        if (mine.isNotEmpty()) mine += "10.255.255.254"
        return mine
    }

    private fun tell(line: String) = say(JournalLine.mask(line))

    private fun publish(verdict: ForeignVPN.Verdict) {
        // An equal verdict returns here, so a repeat is neither journalled nor handed to
        // onVerdict.
        if (this.verdict == verdict) return
        val line = if (verdict.isPresent) {
            "foreign VPN on ${verdict.interfaceName ?: "?"} — ours displaces it when it starts"
        } else {
            "no foreign VPN on the route"
        }
        tell(line)
        // The field is set before onVerdict runs, so a callback that reads verdict sees the new
        // one.
        this.verdict = verdict
        onVerdict(verdict)
    }

    companion object {
        private const val TAG = "ValsaLiaUI"

        fun open(
            calls: DefaultRouteCalls,
            session: () -> TunnelState,
            servers: () -> List<Server>,
            ourInterface: () -> String,
            say: (String) -> Unit,
            onVerdict: (ForeignVPN.Verdict) -> Unit,
        ): ForeignVpnWatch? {
            val watch = ForeignVpnWatch(session, servers, ourInterface, say, onVerdict)
            return try {
                // If register throws a RuntimeException, the watch is dropped and the caller gets
                // null; no route is ever heard.
                watch.registration = calls.register { watch.heard(it) }
                watch
            } catch (ignored: RuntimeException) {
                Log.w(TAG, "foreign VPN: the default network cannot be watched (${ignored::class.java.name}); no other VPN is named")
                null
            }
        }

        /** The route's interfaces: every tunnel first, then the rest, each group in name order,
         * with their addresses (link-local IPv6 left out). */
        fun describe(table: InterfaceTable): String =
            table.entries
                .sortedWith(compareBy({ !it.isTunnel() }, { it.name }))
                .joinToString(" ") { entry ->
                    val visible = entry.ipv4 + entry.ipv6.filterNot { InterfaceTable.isLinkLocalIPv6(it) }
                    if (visible.isEmpty()) "${entry.name}(-)" else "${entry.name}(${visible.joinToString(",")})"
                }
    }
}
