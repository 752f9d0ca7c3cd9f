package com.valsalia.core.logic

import kotlinx.serialization.Serializable

/**
 * The user's dashboard: the order of the tiles, which tiles are hidden, and which rail buttons are hidden. Every
 * question takes the tiles the plan allows, so a tile the plan drops neither shows nor counts, and keeps its place
 * for a plan that draws it again.
 */
@Serializable
data class DashboardLayout(
    /** The tile order; tiles it does not name follow in their default order. */
    val order: List<DashboardTile> = DashboardTile.defaultOrder,
    val hidden: Set<DashboardTile> = emptySet(),
    val hiddenRail: Set<DashboardRailButton> = emptySet(),
) {
    /** One tile of the editor's list and whether it shows. */
    data class Row(val tile: DashboardTile, val shown: Boolean)

    /** How many of the listed things are on. */
    data class Count(val on: Int, val of: Int)

    /** Every tile, in this layout's order. */
    private fun full(): List<DashboardTile> = (order + DashboardTile.entries).distinct()

    private fun ordered(tiles: List<DashboardTile>): List<DashboardTile> = full().filter { it in tiles }

    /** The allowed [tiles] in this layout's order, each with whether it shows. */
    fun rows(tiles: List<DashboardTile>): List<Row> = ordered(tiles).map { Row(it, it !in hidden) }

    fun tileCount(tiles: List<DashboardTile>): Count = rows(tiles).let { rows -> Count(rows.count { it.shown }, rows.size) }

    fun railCount(rail: List<DashboardRailButton>): Count = Count(rail.count { showsRail(it) }, rail.size)

    fun showsRail(button: DashboardRailButton): Boolean = button !in hiddenRail

    fun setRail(button: DashboardRailButton, on: Boolean): DashboardLayout =
        copy(hiddenRail = if (on) hiddenRail - button else hiddenRail + button)

    fun setShown(tile: DashboardTile, on: Boolean, tiles: List<DashboardTile>): DashboardLayout =
        if (tile !in tiles) this else copy(hidden = if (on) hidden - tile else hidden + tile)

    /** No allowed tile shows. */
    fun everythingIsOff(tiles: List<DashboardTile>): Boolean = rows(tiles).none { it.shown }

    fun reset(): DashboardLayout = default

    /** Moves [tile] [step] places among the allowed [tiles], stopping at either end. */
    fun move(tile: DashboardTile, step: Int, tiles: List<DashboardTile>): DashboardLayout {
        val list = ordered(tiles).toMutableList()
        val from = list.indexOf(tile)
        if (from < 0) return this
        list.add((from + step).coerceIn(0, list.lastIndex), list.removeAt(from))
        return reordered(tiles, list)
    }

    /**
     * Moves the allowed tiles at [indices] so that they land before the one at [toOffset] (as counted before the
     * move; the list's size puts them last), keeping their own order.
     */
    fun move(indices: Set<Int>, toOffset: Int, tiles: List<DashboardTile>): DashboardLayout {
        val list = ordered(tiles)
        val moving = list.filterIndexed { i, _ -> i in indices }
        if (moving.isEmpty()) return this
        val staying = list.filterIndexed { i, _ -> i !in indices }
        val at = (toOffset - indices.count { it < toOffset }).coerceIn(0, staying.size)
        return reordered(tiles, staying.take(at) + moving + staying.drop(at))
    }

    /** The allowed tiles take [moved]'s order in their own slots; the others keep theirs. */
    private fun reordered(tiles: List<DashboardTile>, moved: List<DashboardTile>): DashboardLayout {
        val next = ArrayDeque(moved)
        return copy(order = full().map { if (it in tiles) next.removeFirst() else it })
    }

    companion object {
        val default = DashboardLayout()
    }
}
