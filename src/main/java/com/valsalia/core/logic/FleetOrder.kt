package com.valsalia.core.logic

/**
 * Orders the fleet's rows into spoken lines and marks each one relative to the current session.
 */
object FleetOrder {

    /** How a line is marked relative to the session. */
    enum class Mark { Silent, Now, Pending }

    data class Line(val row: FleetTable.Row, val mark: Mark)

    /**
     * The lines for the whole fleet. Without a non-idle [report] on one of the table's nodes every row
     * is pending; a failed session silences every row. Otherwise the session server's rows before the
     * reported attempt are silent, the reported attempt is now and the rest are pending; rows of other
     * servers are silent once their server is in [walked].
     */
    fun lines(
        table: FleetTable,
        report: FleetSessionReport?,
        walked: Set<Long>,
    ): List<Line> {
        /**
         * A report for a server not in the table counts as no session, so even a failed one leaves
         * all rows pending.
         */
        val walking = report != null && report.phase != FleetSessionReport.Phase.Idle && table.nodes.contains(report.serverID)
        if (!walking) return table.rows.map { Line(it, Mark.Pending) }
        if (report.phase == FleetSessionReport.Phase.Failed) return table.rows.map { Line(it, Mark.Silent) }
        val serverRows = table.rows.filter { it.serverID == report.serverID }
        val walkRow = rowUp(serverRows.map { it.row }, report)
        var attemptPos = 0
        return table.rows.map { row ->
            if (row.serverID == report.serverID) {
                // Counts only the session server's rows and increments before comparing, so
                // positions start at 1 like rowUp's.
                attemptPos += 1
                val mark = when {
                    // A null position leaves every row of the session server pending.
                    walkRow != null && attemptPos < walkRow -> Mark.Silent
                    walkRow != null && attemptPos == walkRow -> Mark.Now
                    else -> Mark.Pending
                }
                Line(row, mark)
            } else {
                Line(row, if (row.serverID in walked) Mark.Silent else Mark.Pending)
            }
        }
    }

    /**
     * The 1-based position of the reported attempt in [rows]: the reported row if it is one of the rows
     * matching the report's protocol and endpoint, otherwise the first such match, otherwise the
     * reported row as is.
     */
    private fun rowUp(rows: List<FleetAttemptTable.Row>, report: FleetSessionReport): Int? {
        // Without protocol or endpoint nothing can be matched.
        val human = report.protocolName ?: return report.row
        val endpoint = report.endpoint ?: return report.row
        // Shifted to 1-based; the reported row wins only if it is itself a match.
        val matches = rows.indices.filter { rows[it].protocolName == human && rows[it].endpoint == endpoint }.map { it + 1 }
        return matches.firstOrNull()?.let { first ->
            report.row?.takeIf { it in matches } ?: first
        } ?: report.row
    }
}
