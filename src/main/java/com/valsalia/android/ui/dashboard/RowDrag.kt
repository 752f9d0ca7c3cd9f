package com.valsalia.android.ui.dashboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates

import com.valsalia.core.logic.DashboardTile

/**
 * The state of a row drag, kept in one holder: the row being carried and how far
 * it has come, the speed of the edge scroll it sets off, where it was taken and where it is
 * laid out now, and the height and handle of every row on screen.
 *
 * Only the projection of the pointer onto the page lives here; the gesture
 * itself runs elsewhere.
 */
internal class RowDrag {
    /** The row this drag moves, or null when none is. */
    var tile: DashboardTile? by mutableStateOf(null)

    /** How far the pointer has carried the row since the drag started. */
    var offset: Float by mutableFloatStateOf(0f)

    /** The edge-scroll speed for the held row's finger, px/s (negative towards the top). */
    var scrollSpeed: Float by mutableFloatStateOf(0f)

    /**
     * The row's shift when laid out at [place]: the pointer offset, corrected by
     * how far the layout has already moved the row from where it was taken. Until
     * both places are known it is the plain offset.
     */
    fun shiftAt(place: Float): Float =
        if (took.isNaN() || place.isNaN()) offset else offset + took - place

    /** The row's shift at the place it is laid out now. */
    val shift: Float
        get() = shiftAt(at)

    /** Records where the row is laid out; the first place after a start is kept as where it was taken. */
    fun placed(place: Float) {
        // Only the first placement after a start sets took; later ones move only at, so shiftAt
        // can take off what the layout has already moved. With offset 30, took 100 and at 60, the
        // shift is 30 + 100 − 60 = 70.
        if (took.isNaN()) {
            took = place
        }
        at = place
    }

    /** The row's height as the list prints it, measured rather than guessed. */
    val heights: SnapshotStateMap<DashboardTile, Int> = mutableStateMapOf()

    /** Where the dragged row is laid out now, or NaN before it has been placed. */
    var at: Float by mutableFloatStateOf(Float.NaN)

    /** Where the dragged row was laid out when taken, or NaN before it has been placed. */
    var took: Float = Float.NaN

    /** The card's layout coordinates. */
    var card: LayoutCoordinates? = null

    /** The window positions here are read against. */
    var window: LayoutCoordinates? = null

    /** Where each row's drag handle sits, so a touch can be resolved to the one row whose handle it is over. */
    val handles = HashMap<DashboardTile, LayoutCoordinates>()

    /** Starts dragging [row], resetting everything read from the previous drag. */
    fun start(row: DashboardTile) {
        tile = row
        offset = 0f
        scrollSpeed = 0f
        // Both go back to NaN so the shift is the plain offset until the row is placed again; a
        // took left from the last drag would skew the new one.
        took = Float.NaN
        at = Float.NaN
    }

    /** Ends the drag of [row]; does nothing if another row is being dragged. */
    fun end(row: DashboardTile) {
        // A late end for a row that is no longer held must not clear the drag another start has
        // begun.
        if (tile != row) return
        tile = null
        offset = 0f
        scrollSpeed = 0f
        took = Float.NaN
        at = Float.NaN
    }
}
