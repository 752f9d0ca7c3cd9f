package com.valsalia.android.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.valsalia.android.R
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.settings.NavRow
import com.valsalia.android.ui.settings.SectionTitle
import com.valsalia.android.ui.settings.SettingsCard
import com.valsalia.android.ui.settings.SheetBar
import com.valsalia.android.ui.settings.tileIndigo
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.theme.ZrBottomSheet
import com.valsalia.android.ui.theme.ZrSwitch
import com.valsalia.android.ui.theme.systemTextButtonColors
import com.valsalia.core.logic.DashboardLayout
import com.valsalia.core.logic.DashboardRailButton
import com.valsalia.core.logic.DashboardTile
import kotlin.math.max
import kotlin.math.min

/**
 * The in-app Customise sheet.
 *
 * Every move, show toggle and rail toggle goes through [DashboardModel.update], so the
 * dashboard rearranges live underneath the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardEditSheet(
    model: DashboardModel,
    tiles: List<DashboardTile>,
    rail: List<DashboardRailButton>,
) {
    val layout = model.layout
    ZrBottomSheet(
        onDismissRequest = DashboardEditCloseCustomise(model),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The sheet's own density when one is provided, the screen's otherwise.
        CompositionLocalProvider(LocalDensity provides (LocalSheetDensity.current ?: LocalDensity.current)) {
            val scroll = rememberScrollState()
            val rows = remember { RowDrag() }
            Column(
                Modifier
                    .fillMaxWidth()
                    .semantics { testTagsAsResourceId = true }
                    .testTag("customise-sheet")
                    // Capped at the measured frame, see `LocalSheetFrame`.
                    .heightIn(max = LocalSheetFrame.current)
                    .onPlaced { rows.window = it }
                    .verticalScroll(scroll)
                    .padding(bottom = 24.dp),
            ) {
                // Disabled when the layout is already the default.
                SheetBar(
                    title = "Dashboard",
                    start = {
                        TextButton(
                            onClick = { model.update(layout.reset()) },
                            colors = systemTextButtonColors(),
                            modifier = Modifier.testTag("customise-reset"),
                            enabled = layout != DashboardLayout.default,
                        ) { Text("Reset") }
                    },
                    end = {
                        TextButton(
                            onClick = DashboardEditCloseCustomise(model),
                            colors = systemTextButtonColors(),
                            modifier = Modifier.testTag("customise-done"),
                        ) { Text("Done") }
                    },
                )

                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    SectionHeader(
                        title = "Widgets \u00b7 drag to reorder",
                        count = DashboardWords.onOf(layout.tileCount(tiles)),
                        tag = "customise-count",
                    )
                    SettingsCard {
                        WidgetRows(model, layout, tiles, rows, scroll)
                    }

                    Spacer(Modifier.height(20.dp))

                    // The whole buttons section, header included, is left out when there are no
                    // rail buttons.
                    if (rail.isNotEmpty()) {
                        SectionHeader(
                            title = "Buttons around the orb",
                            count = DashboardWords.onOf(layout.railCount(rail)),
                            tag = "customise-rail-count",
                        )
                        // Wraps onto as many lines as the buttons need.
                        SettingsCard {
                            FlowRow(
                                Modifier.fillMaxWidth().padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                for (entry in rail) {
                                    RailChip(
                                        button = entry,
                                        on = layout.showsRail(entry),
                                        onToggle = { on: Boolean -> model.update(layout.setRail(entry, on)) },
                                    )
                                }
                            }
                        }
                    }

                    Footnote(layout.everythingIsOff(tiles))
                }
            }
        }
    }
}

@Composable
private fun SectionHeader(title: String, count: String, tag: String) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Text(count, Modifier.testTag(tag), color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp)
    }
}

/**
 * The widget rows. A row is dragged by its handle; held near an edge of the sheet, the sheet
 * scrolls and the carried row travels with it.
 */
@Composable
private fun WidgetRows(
    model: DashboardModel,
    layout: DashboardLayout,
    tiles: List<DashboardTile>,
    rows: RowDrag,
    scroll: ScrollState,
) {
    val rendered = layout.rows(tiles)
    // Read by the scroll loop and the drop, which outlive this composition.
    val list = rememberUpdatedState(tiles)
    val density = LocalDensity.current
    val pixel = with(density) { 1.dp.toPx() }
    val edge = with(density) { EDGE.toPx() }
    val fastest = with(density) { FASTEST.toPx() }

    // Each row's measured height plus the one-pixel divider.
    fun pitches(current: List<DashboardLayout.Row>): List<Float> =
        current.map { r -> (rows.heights[r.tile] ?: 0) + pixel }

    // Puts the carried row down at the slot nearest to where it was carried.
    fun drop(tile: DashboardTile) {
        // A drop for a tile no longer carried is ignored, so a late end or cancel cannot move or
        // clear a newer drag.
        if (rows.tile != tile) return
        // Reads the model's current layout rather than the captured `layout`, because this runs
        // after the composition that built it.
        val current = model.layout
        val now = current.rows(list.value)
        val at = now.indexOfFirst { it.tile == tile }
        if (at >= 0) {
            val target = dragTarget(at, rows.shift, pitches(now))
            if (target != at) {
                model.update(current.move(setOf(at), onMoveOffset(at, target), list.value))
            }
        }
        // The drag is always ended here, even when the row lands where it started.
        rows.end(tile)
    }

    // The edge scroll speed for a finger at `position` on the row's handle.
    fun edgeAt(tile: DashboardTile, position: Offset): Float {
        // The finger is mapped into the window's coordinates, so the edge bands are measured
        // against the visible sheet. If either node is detached, the speed is 0 and the scroll
        // stops.
        val window = rows.window?.takeIf { it.isAttached } ?: return 0f
        val handle = rows.handles[tile]?.takeIf { it.isAttached } ?: return 0f
        return edgeSpeed(
            window.localPositionOf(handle, position).y,
            window.size.height.toFloat(),
            edge,
            fastest,
        )
    }

    // How far the sheet may still scroll towards `down`.
    fun room(down: Boolean): Float {
        val window = rows.window?.takeIf { it.isAttached } ?: return 0f
        val card = rows.card?.takeIf { it.isAttached } ?: return 0f
        val current = model.layout.rows(list.value)
        val at = current.indexOfFirst { it.tile == rows.tile }
        if (at < 0) return 0f
        // Unclipped, so these are the card's full bounds. The top goes negative once the card is
        // scrolled above the window.
        val bounds = window.localBoundingBoxOf(card, false)
        return scrollRoom(
            down,
            dragTarget(at, rows.shift, pitches(current)),
            current.lastIndex,
            bounds.top,
            bounds.bottom,
            window.size.height.toFloat(),
        )
    }

    // -1 when no row is being carried.
    val from = rendered.indexOfFirst { it.tile == rows.tile }
    val steps = pitches(rendered)
    // The carried row's own pitch is how far each passed row shifts to make way.
    val pitch = if (from < 0) 0f else steps[from]
    val to = if (from < 0) -1 else dragTarget(from, rows.shift, steps)
    // What the held row may travel.
    val reachFrom = rowReach(from, steps)

    // Held at a sheet edge, the list scrolls itself and the floating row moves with it, so the
    // finger stays where it is while the drop spot changes under it.
    val tile = rows.tile
    val speed = rows.scrollSpeed
    // Keyed on the carried tile and the edge speed, so any new speed restarts the loop. With no
    // tile carried or a speed of 0, the loop never runs.
    LaunchedEffect(tile, speed) {
        val pace = rows.scrollSpeed
        if (rows.tile == null || pace == 0f) return@LaunchedEffect
        val down = pace > 0f
        // The first frame only sets the baseline, so the first step covers one real frame interval
        // rather than the wait before the effect started.
        var at = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // The speed is in pixels per second. At 1600 px/s and a 16.67 ms frame, one step asks
            // for about 26.7 px.
            val wanted = pace * (now - at) / 1_000_000_000f
            val room = room(down)
            // No room left: the loop ends on the frame the edge is reached.
            if (room <= 0f) return@LaunchedEffect
            val moved = scroll.scrollBy(wanted.coerceIn(-room, room))
            // The card rides with what was actually moved.
            rows.offset += moved
            // The scroller just reached its end: standing still for good.
            if (moved == 0f) return@LaunchedEffect
            at = now
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            // The card's bounds, for how far the sheet may still scroll.
            .onPlaced { rows.card = it },
    ) {
        rendered.forEachIndexed { index, row ->
            key(row.tile) {
                // How far this row makes way for the carried one.
                val settled = if (from < 0 || index == from) 0f
                else if (from + 1 <= index && index <= to) -pitch
                else if (to <= index && index < from) pitch
                else 0f
                Column(
                    Modifier
                        // The row carried is drawn over the ones passed.
                        .zIndex(if (index == from) 1f else 0f)
                        // The carried row follows the finger, clamped to the card; the others
                        // shift to make room.
                        .layout { measurable, constraints ->
                            val placed = measurable.measure(constraints)
                            layout(placed.width, placed.height) {
                                // Root position plus the scroll value gives a content position
                                // that stays fixed while the sheet scrolls under the row.
                                val origin = if (rows.tile == row.tile) {
                                    coordinates?.takeIf { it.isAttached }?.positionInRoot()?.y
                                        ?.plus(scroll.value)
                                } else {
                                    null
                                }
                                if (origin != null) rows.placed(origin)
                                // Before the carried row is attached, the raw drag offset stands
                                // in. Either way the shift is clamped to `reachFrom`, so the row
                                // never leaves the card.
                                val shift =
                                    if (rows.tile == row.tile) {
                                        (if (origin != null) rows.shiftAt(origin) else rows.offset)
                                            .coerceIn(reachFrom)
                                    } else {
                                        settled
                                    }
                                placed.placeWithLayer(0, 0) {
                                    translationY = shift
                                }
                            }
                        },
                ) {
                    // The divider sits above every row but the first.
                    if (index > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .padding(start = 16.dp)
                                .background(MaterialTheme.colorScheme.outlineVariant),
                        )
                    }
                    WidgetRow(
                        tile = row.tile,
                        shown = row.shown,
                        lifted = index == from,
                        canUp = index > 0,
                        canDown = index < rendered.lastIndex,
                        onShown = { on: Boolean -> model.update(layout.setShown(row.tile, on, tiles)) },
                        // The TalkBack path: moving a row without a drag.
                        onMove = { step: Int -> model.update(layout.move(row.tile, step, tiles)) },
                        onMeasured = { height: Int -> rows.heights[row.tile] = height },
                        handle = Modifier
                            .onPlaced { rows.handles[row.tile] = it }
                            .pointerInput(row.tile) {
                                detectDragGesturesAfterLongPress(
                                    onDragStart = { rows.start(row.tile) },
                                    onDrag = { change, amount ->
                                        change.consume()
                                        rows.offset += amount.y
                                        rows.scrollSpeed = edgeAt(row.tile, change.position)
                                    },
                                    onDragEnd = { drop(row.tile) },
                                    onDragCancel = { drop(row.tile) },
                                )
                            },
                    )
                }
            }
        }
    }
}

/** Converts a target row index into the insertion offset [DashboardLayout.move] expects. */
fun onMoveOffset(from: Int, to: Int): Int = if (to > from) to + 1 else to

/**
 * Where a row carried [by] pixels from [from] lands: the slot whose offset from it is nearest,
 * walking the [pitches] of the rows passed on the way.
 */
fun dragTarget(from: Int, by: Float, pitches: List<Float>): Int {
    // An out-of-range start, or a carried row whose height is not yet measured, never moves. This
    // keeps a drag started before the first measure from jumping.
    if (from !in pitches.indices) return from
    if (pitches[from] <= 0f) return from
    var best = from
    var nearest = kotlin.math.abs(by)
    var downward = 0f
    // Walking down, each row passed adds its own pitch. With pitches [61, 61, 61], from 0 and
    // carried 40, row 1 sits 61 away (distance 21) and wins over staying put (40) and row 2 (82).
    for (up in from + 1..pitches.lastIndex) {
        downward += pitches[up]
        val distance = kotlin.math.abs(by - downward)
        // Strictly nearer only, so a tie keeps the slot found first: staying put, then the
        // downward side.
        if (distance < nearest) {
            nearest = distance
            best = up
        }
    }
    var upward = 0f
    for (down in from - 1 downTo 0) {
        upward -= pitches[down]
        val distance = kotlin.math.abs(by - upward)
        if (distance < nearest) {
            nearest = distance
            best = down
        }
    }
    return best
}

/**
 * How fast, and which way, the list scrolls itself for a finger at [y] in a window [height] tall:
 * ramping up to [fastest] within [edge] of either end, negative towards the top.
 */
fun edgeSpeed(y: Float, height: Float, edge: Float, fastest: Float): Float {
    if (height <= 0f || edge <= 0f) return 0f
    // The band is capped at half the height, so in a short window the top and bottom bands never
    // overlap.
    val band = min(edge, height / 2f)
    return when {
        // With height 600, band 48 and fastest 800, a finger at y 588 gives 0.75 × 800 = 600
        // downward. Past the window's end, the speed stays at `fastest`.
        y > height - band -> fastest * min(1f, (y - (height - band)) / band)
        y < band -> -fastest * min(1f, (band - y) / band)
        else -> 0f
    }
}

/**
 * The furthest the floating row may be carried in either direction: up past every row above it,
 * down past every row below it, and not a step further.
 */
fun rowReach(from: Int, pitches: List<Float>): ClosedFloatingPointRange<Float> {
    if (from !in pitches.indices) return 0f..0f
    // For pitches [61, 61, 61, 61] and from 2, the reach is -122..61.
    return -pitches.take(from).sum()..pitches.drop(from + 1).sum()
}

/**
 * How far the list may yet scroll in a direction: nothing once the carried row's target [over]
 * is already at that end, otherwise up to the card's edge beyond the window.
 */
fun scrollRoom(
    down: Boolean,
    over: Int,
    last: Int,
    cardTop: Float,
    cardBottom: Float,
    height: Float,
): Float =
    when {
        // Once the carried row already targets the last slot, or the first slot when going up,
        // further scrolling gains nothing.
        down && over >= last -> 0f
        !down && over <= 0 -> 0f
        // Down, the room left is the part of the card below the window. Up, it is the part above
        // the window's top.
        down -> max(0f, cardBottom - height)
        else -> max(0f, -cardTop)
    }

@Composable
private fun WidgetRow(
    tile: DashboardTile,
    shown: Boolean,
    lifted: Boolean,
    canUp: Boolean,
    canDown: Boolean,
    onShown: (Boolean) -> Unit,
    onMove: (Int) -> Unit,
    onMeasured: (Int) -> Unit,
    handle: Modifier,
) {
    Row(
        Modifier
            .fillMaxWidth()
            // Reports the row's height for the drag pitches.
            .onSizeChanged { onMeasured(it.height) }
            .background(if (lifted) MaterialTheme.colorScheme.surfaceContainerHighest else Color.Transparent)
            .semantics(mergeDescendants = true) {
                // Each action is offered only where the move is possible, so the first row has no
                // "Move up" and the last none "Move down".
                customActions = buildList {
                    if (canUp) add(CustomAccessibilityAction("Move up") { onMove(-1); true })
                    if (canDown) add(CustomAccessibilityAction("Move down") { onMove(1); true })
                }
            }
            .heightIn(min = 60.dp)
            .testTag(DashboardTags.sheetRow(tile))
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the texts fade when the tile is hidden. The switch and handle stay fully opaque.
        Column(Modifier.weight(1f).alpha(if (shown) 1f else 0.5f)) {
            Text(
                DashboardWords.title(tile),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                DashboardWords.answers(tile),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        ZrSwitch(
            checked = shown,
            onCheckedChange = onShown,
            modifier = Modifier.testTag(DashboardTags.sheetSwitch(tile)),
            onTrack = TilePalette.current.accent,
        )
        Box(
            handle.size(48.dp).testTag(DashboardTags.sheetHandle(tile)),
            contentAlignment = Alignment.Center,
        ) {
            // The handle glyph is left unlabelled. Screen-reader moves go through the row's custom
            // actions instead.
            Glyph(
                id = R.drawable.ic_ms_drag_indicator,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun RailChip(button: DashboardRailButton, on: Boolean, onToggle: (Boolean) -> Unit) {
    // A pill built directly: filled when on, outlined when off.
    val shape = RoundedCornerShape(17.dp)
    val pill = TilePalette.current
    // Clipped before the fill, so the fill follows the pill shape. The border is added only when
    // the chip is off.
    Box(
        Modifier
            .clip(shape)
            .background(if (on) pill.pill else Color.Transparent)
            .then(
                if (on) {
                    Modifier
                } else {
                    Modifier.border(
                        BorderStroke(1.5.dp, pill.track),
                        shape,
                    )
                },
            )
            .toggleable(value = on, role = Role.Switch, onValueChange = onToggle)
            .semantics(mergeDescendants = false) {
                contentDescription = DashboardWords.title(button)
                stateDescription = if (on) "On" else "Off"
            }
            .testTag(DashboardTags.chip(button))
            .heightIn(min = 34.dp)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            DashboardWords.title(button),
            color = if (on) pill.onPill else pill.secondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun Footnote(allOff: Boolean) {
    Text(
        DashboardWords.footnote(allOff),
        Modifier
            .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 0.dp)
            .testTag("customise-footnote"),
        // Orange when every widget is off.
        color = if (allOff) TilePalette.current.orange else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
}

/** The appearance section's dashboard row, which opens the Customise sheet. */
@Composable
fun DashboardAppearanceSection(viewModel: AppViewModel) {
    // Only a DashboardModel can be customised; any other host shows nothing here.
    val model = viewModel.dashboard as? DashboardModel ?: return
    // Counts only the tiles allowed for the shown plan, matching what the sheet lists.
    val tiles = model.allowedTiles(viewModel.shownPlan.orEmpty())
    SectionTitle("Appearance")
    SettingsCard {
        NavRow(
            title = "Dashboard",
            icon = R.drawable.ic_ms_grid_view_fill,
            tint = tileIndigo,
            tag = "settings-appearance-dashboard",
            subtitle = DashboardWords.widgets(model.layout.tileCount(tiles)),
            onClick = DashboardAppearanceOpenCustomise(model),
        )
    }
    Spacer(Modifier.height(20.dp))
}

// Height cap for the sheet's content; unspecified leaves it unbounded.
val LocalSheetFrame: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { Dp.Unspecified }

// Density the sheet lays out with; null falls back to LocalDensity.
val LocalSheetDensity: ProvidableCompositionLocal<Density?> = staticCompositionLocalOf { null }

// The band at either end of the sheet in which a held row scrolls it.
private val EDGE = 48.dp

// Scroll speed per second with the finger at the very edge.
private val FASTEST = 800.dp
