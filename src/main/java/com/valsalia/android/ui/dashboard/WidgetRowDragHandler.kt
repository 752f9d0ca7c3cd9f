/*
 * Turns vertical drags on one widget row of the dashboard editor into updates of a shared RowDrag:
 * starting the row's drag, adding each move to its offset with an edge scroll speed, and dropping
 * it through widgetRowsDrop on drag end.
 */
package com.valsalia.android.ui.dashboard

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.valsalia.core.logic.DashboardLayout
import com.valsalia.core.logic.DashboardTile

/** The vertical drag gesture of one widget row in the dashboard editor. */
internal class WidgetRowDragHandler(
    private val drag: RowDrag,
    private val row: DashboardLayout.Row,
    private val model: DashboardModel,
    private val allowed: State<List<DashboardTile>>,
    private val linePx: Float,
    private val edgePx: Float,
    private val fastestPx: Float,
) : PointerInputEventHandler {
    /**
     * Suspends in detectVerticalDragGestures, which handles gestures one after another until this
     * pointer-input coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        try {
            // Each move consumes the pointer change so it is not passed on, adds the delta to the
            // offset and recomputes the scroll speed from the pointer's position.
            detectVerticalDragGestures(
                onDragStart = { drag.start(row.tile) },
                onDragEnd = { widgetRowsDrop(drag, model, allowed, linePx, row.tile) },
                onDragCancel = { drag.end(row.tile) },
                onVerticalDrag = { change, amount ->
                    change.consume()
                    drag.offset += amount
                    drag.scrollSpeed = widgetRowsEdgeAt(drag, edgePx, fastestPx, row.tile, change.position)
                },
            )
        } finally {
            // However the gesture ends, the row's drag ends and its handle goes.
            drag.end(row.tile)
            drag.handles.remove(row.tile)
        }
    }
}
