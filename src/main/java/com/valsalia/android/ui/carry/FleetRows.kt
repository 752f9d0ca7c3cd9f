package com.valsalia.android.ui.carry

import com.valsalia.android.tunnel.Roads
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.cardCaption
import com.valsalia.android.ui.rowCaption
import com.valsalia.android.ui.dashboard.FleetRowWord
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.NodeListState
import com.valsalia.core.logic.NodeListStatus
import com.valsalia.core.logic.ProvenServers
import com.valsalia.core.logic.TransportCapabilities
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.logic.TransportOffer
import com.valsalia.core.logic.TransportSupport
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

/**
 * The fleet's status words: [NodeListStatus.of] over the carry pass's evidence, worded
 * as Checking… / Not checked / No way in / reported.
 */
object FleetRows {
    /** One row's words for every listed server, keyed by server id. */
    fun byID(
        servers: List<Server>, evidence: NodeCarrySweep?, live: NodeCarrySweep?,
        choice: TransportChoice, capabilities: TransportCapabilities,
        keeping: Set<Long>, asn: Long?,
    ): Map<Long, FleetRowWord> {
        // Keeps the listed order of servers. A repeated id keeps its first position but takes the
        // later server's words.
        val result = LinkedHashMap<Long, FleetRowWord>()
        for (server in servers) {
            result[server.id] = of(server, evidence, live, choice, capabilities, keeping, asn)
        }
        return result
    }

    /** ONE server's words: the status of the trimmed server, then its state word, else the
     *  captioned ways' own names, and "reported" for a vouched row without a state word. */
    fun of(
        server: Server, evidence: NodeCarrySweep?, live: NodeCarrySweep?,
        choice: TransportChoice, capabilities: TransportCapabilities,
        keeping: Set<Long>, asn: Long?,
    ): FleetRowWord {
        val own = FleetPlan.planned(server, choice, capabilities, asn, evidence).own
        // Status is judged on the trimmed server, so transports the planned capabilities cannot
        // speak never count toward it.
        val trimmed = trimmed(server, choice, capabilities, own)
        val status = NodeListStatus.of(trimmed, evidence, live, choice, keeping, asn)
        val marks = marks(server, evidence, choice, capabilities, asn, own)
        // Servers that are not own are always reported usable whatever their status, so only own
        // servers can read as unusable.
        val usable = if (own) status.isUsable else true
        // Words are only shown for own servers or usable rows.
        val worded = own || status.isUsable
        val state = if (worded) stateWord(status) else null
        // A state word replaces the way names, so the row never carries both.
        val ways = if (state != null) emptyList() else captionWays(marks).map { it.name }
        val reported =
            if (worded && state == null && status.state == NodeListState.Vouched) "reported" else null
        return FleetRowWord(usable, status.measuring, ways, state, reported, marks)
    }

    /** The server with only the transports the planned capabilities can speak. */
    fun trimmed(
        server: Server, choice: TransportChoice,
        capabilities: TransportCapabilities, own: Boolean,
    ): Server {
        val carries = FleetPlan.capabilitiesFor(choice, capabilities, own)
        val kept = server.transports.filter { TransportSupport.speaks(it.protocolName, carries) }
        return server.copy(transports = kept)
    }

    /** The transport marks of the trimmed server, with its vouched protocols. */
    fun marks(
        server: Server, evidence: NodeCarrySweep?, choice: TransportChoice,
        capabilities: TransportCapabilities, asn: Long?, own: Boolean,
    ): List<TransportOffer.Mark> {
        val trimmed = trimmed(server, choice, capabilities, own)
        return TransportOffer.marks(
            trimmed, evidence, appliesHere = evidence != null,
            vouched = ProvenServers.vouchedProtocols(trimmed, evidence, choice, asn),
        )
    }

    /** The way words worth SHOWING: carried ways first; else the vouched ways whose carrying
     *  is unknown; else every mark when none is judged, or none at all. */
    fun captionWays(marks: List<TransportOffer.Mark>): List<TransportOffer.Mark> {
        val carried = marks.filter { it.carries == true }
        if (carried.isNotEmpty()) return carried
        val vouchedUnjudged = marks.filter { it.vouched && it.carries == null }
        if (vouchedUnjudged.isNotEmpty()) return vouchedUnjudged
        // Reached only when nothing carries. If any mark is judged, which here means judged not to
        // carry, no ways are shown. Only when every mark is unjudged are all of them shown.
        return if (marks.isEmpty() || marks.any { it.carries != null }) emptyList() else marks
    }

    /** The row's way words: the state word alone, else the captioned ways' names, followed
     *  by `reported` for vouched rows. */
    fun waysLine(status: NodeListStatus, marks: List<TransportOffer.Mark>): List<String> {
        val stateWord = stateWord(status)
        if (stateWord != null) return listOf(stateWord)
        val ways = captionWays(marks).map { it.name }
        // "reported" is appended even when no ways are captioned, giving a line of just that word.
        return if (status.state == NodeListState.Vouched) ways + "reported" else ways
    }

    /** The state's own word: none for usable rows, Checking… while a probe is in flight,
     *  otherwise the label of the classified state. */
    fun stateWord(status: NodeListStatus): String? = when {
        status.isUsable -> null
        status.measuring -> "Checking…"
        else -> when (status.state) {
            // A Proven or Vouched row that is not usable and not measuring gets no state word, so
            // its way names are shown instead.
            NodeListState.Proven, NodeListState.Vouched -> null
            NodeListState.Unmeasured -> "Not checked"
            NodeListState.NoWayIn -> "No way in"
        }
    }

    /** A caption through the shared row caption shape ([rowCaption]); null with no parts and no ways. */
    fun caption(parts: String?, ways: List<String>): String? = rowCaption(parts, ways)

    /** The button caption: the server's card caption, then its ways. */
    fun buttonCaption(server: Server, ways: List<String>): String? =
        caption(cardCaption(server), ways)

    fun forList(viewModel: AppViewModel, carry: CarryReading?): Map<Long, FleetRowWord>? {
        // Without a carry reading the answer is null, not an empty map.
        carry ?: return null
        return byID(
            servers = viewModel.listed,
            evidence = evidence(carry),
            live = if (carry.carryPassShowing) carry.nodeCarrySweep else null,
            choice = viewModel.transportChoice,
            capabilities = Roads.capabilities,
            keeping = setOfNotNull(viewModel.liveActiveServerID),
            asn = carry.currentASN,
        )
    }

    fun forServer(viewModel: AppViewModel, carry: CarryReading?, server: Server): FleetRowWord? {
        carry ?: return null
        return of(
            server = server,
            evidence = evidence(carry),
            live = if (carry.carryPassShowing) carry.nodeCarrySweep else null,
            choice = viewModel.transportChoice,
            capabilities = Roads.capabilities,
            keeping = setOfNotNull(viewModel.liveActiveServerID),
            asn = carry.currentASN,
        )
    }

    /**
     * Evidence is read only for the current ASN. With no ASN there is none, and marks are built
     * with carried false.
     */
    private fun evidence(carry: CarryReading): NodeCarrySweep? =
        carry.currentASN?.let { carry.nodeCarrySweepsByASN[it] }
}
