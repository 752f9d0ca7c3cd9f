package com.valsalia.android.ui.carry

import com.valsalia.core.logic.NodeCarryCard
import com.valsalia.core.logic.NodeCarryEvidence
import com.valsalia.core.logic.NodeCarrySummary
import com.valsalia.core.logic.NodeCarryVerdict
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

import java.time.Instant

/** Presentation facts for the carry panel. */
internal object CarryPanelFacts {
    /** The width taken when a sweep records none. */
    private const val HEAVY_STEPS: Long = 4

    /** The sweep to draw, combined with the one remembered for the current network. */
    fun drawn(
        sweep: NodeCarrySweep?,
        isSweeping: Boolean,
        memory: Map<Long, NodeCarrySweep>,
        currentASN: Long?,
    ): NodeCarrySweep? {
        sweep ?: return null
        // With no current network nothing remembered is combined, and the helpers receive null.
        val remembered = currentASN?.let(memory::get)
        return if (!isSweeping) {
            NodeCarryEvidence.afterThePass(remembered, sweep)
        } else {
            NodeCarryEvidence.whileMeasuring(remembered, sweep)
        }
    }

    /**
     * The rows of a running sweep by server ID — empty when no sweep is running.
     *
     * The first row for a server ID wins.
     */
    fun flightByID(
        sweep: NodeCarrySweep?,
        isSweeping: Boolean,
    ): Map<Long, NodeCarryRow> {
        sweep ?: return emptyMap()
        // A finished sweep yields no in-flight rows, even when it has rows.
        if (!isSweeping) return emptyMap()
        val byID = mutableMapOf<Long, NodeCarryRow>()
        // putIfAbsent keeps the earliest row per server ID, so later duplicates are dropped.
        for (row in sweep.rows) byID.putIfAbsent(row.serverID, row)
        return byID
    }

    /** The tone a verdict word is drawn in. */
    fun wordTone(word: NodeCarryVerdict.Word): CarryTone =
        when (word) {
            // Connected gets its own Active tone rather than Passed. Every failure word shares the
            // Failed tone.
            NodeCarryVerdict.Word.Carries -> CarryTone.Passed
            NodeCarryVerdict.Word.Silent -> CarryTone.Failed
            NodeCarryVerdict.Word.NotRecognised -> CarryTone.Failed
            NodeCarryVerdict.Word.NoWayIn -> CarryTone.Failed
            NodeCarryVerdict.Word.Connected -> CarryTone.Active
            NodeCarryVerdict.Word.Measuring -> CarryTone.Quiet
            NodeCarryVerdict.Word.NotMeasured -> CarryTone.Quiet
        }

    /** The host label for a server. */
    fun hostLabel(server: Server?): String? = NodeCarryCard.host(server)

    /**
     * The row's title: the flag and place name when the server leads with its place,
     * the row's server name otherwise.
     */
    fun title(
        row: NodeCarryRow,
        server: Server?,
    ): String {
        if (server != null && server.leadsWithPlace) {
            // A place-led server without a place name falls back to the row's name, not the
            // server's.
            val placeName = server.placeName ?: return row.serverName
            return listOfNotNull(server.countryFlag, placeName).joinToString(" ")
        }
        return row.serverName
    }

    /**
     * The server's title: the flag and place name when it leads with its place,
     * its name otherwise.
     */
    fun title(server: Server): String {
        if (!server.leadsWithPlace) return server.name
        val placeName = server.placeName ?: return server.name
        return listOfNotNull(server.countryFlag, placeName).joinToString(" ")
    }

    /** The page's title: the server's place name, or the row's own name. */
    fun pageTitle(
        row: NodeCarryRow,
        server: Server?,
    ): String = server?.placeName ?: row.serverName

    /** The network line: its kind, and the name when there is one. */
    fun networkLabel(
        kind: String,
        name: String?,
    ): String? =
        when {
            // The kind "unknown" is never shown. The result is null when there is also no name.
            kind == "unknown" -> name
            // An empty name counts as no name.
            name.isNullOrEmpty() -> kind
            else -> "$kind · $name"
        }

    /** The line shown while a sweep is still measuring. */
    fun measuringText(
        sweep: NodeCarrySweep,
        now: Instant,
    ): String =
        NodeCarrySummary.measuringText(
            startedAt = sweep.startedAt,
            fleet = sweep.rows.size,
            width = (sweep.width ?: HEAVY_STEPS).coerceIn(1, 4).toInt(),
            heavyWidth = sweep.heavyWidth?.coerceIn(0, 4)?.toInt(),
            now = now,
        )
}
