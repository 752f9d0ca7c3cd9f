package com.valsalia.core.logic

/**
 * The dashboard card's 2-up tile layout: a row carries two tiles only when BOTH are
 * half-width, else one full tile.
 *
 * Pure and grouping-total: every input tile appears exactly once, in its original order. A
 * half tile whose neighbour isn't half-width renders FULL width rather than as an orphan.
 */
object DashboardGrid {

    /** One rendered grid row: two half-width tiles side by side, or one full-width tile. */
    sealed interface Row {
        /** Both tiles at HALF width. */
        data class Pair(val first: DashboardTile, val second: DashboardTile) : Row
        /** One tile at FULL width. */
        data class Full(val tile: DashboardTile) : Row
        /**
         * The first tile can identify the row, because every tile appears in exactly one row.
         */
        val id: DashboardTile get() = when (this) {
            is Pair -> first
            is Full -> tile
        }
    }

    /**
     * Pair adjacent half-width tiles; everything else full-width.
     * Examples (Routing, SitesOpen half; rest full): [ip, routing, sites, session] →
     * [Full(ip), Pair(routing, sites), Full(session)].
     */
    fun rows(tiles: List<DashboardTile>): List<Row> = buildList {
        var i = 0
        while (i < tiles.size) {
            val tile = tiles[i]
            // Pairing is greedy from left to right. Three halves in a row give a Pair then a Full,
            // and [routing, ip, sites] gives three Full rows because the halves aren't adjacent.
            if (tile.isHalf && i + 1 < tiles.size && tiles[i + 1].isHalf) {
                add(Row.Pair(tile, tiles[i + 1]))
                i += 2
            } else {
                add(Row.Full(tile))
                i += 1
            }
        }
    }
}
