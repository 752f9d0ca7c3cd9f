package com.valsalia.android.ui.routing

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.components.RoundFlag
import com.valsalia.android.ui.dashboard.DashboardModel
import com.valsalia.android.ui.dashboard.DashboardWords
import com.valsalia.android.ui.dashboard.TileCard
import com.valsalia.android.ui.dashboard.TileInk
import com.valsalia.android.ui.dashboard.TileTitle
import com.valsalia.android.ui.settings.SettingsCard
import com.valsalia.android.ui.settings.SheetBar
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.theme.ZrBottomSheet
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.DashboardTile
import com.valsalia.core.logic.RoutingTileFacts
import com.valsalia.core.logic.SplitRouting
import com.valsalia.core.models.PublicPlace

/** The routing model of the dashboard, when the dashboard has one. */
fun routingOf(viewModel: AppViewModel): RoutingModel? = (viewModel.dashboard as? DashboardModel)?.routing

/** The split-routing state for the current tunnel, mode and LAN bypass. */
fun splitStateOf(viewModel: AppViewModel): SplitRouting.State {
    val rt = routingOf(viewModel)
    // With no routing model, lastUp is null and every projected mode is null.
    return RoutingFacts.splitState(
        viewModel.tunnelState,
        viewModel.russianRouting,
        viewModel.settings.vpn.lanBypass,
        rt?.lastUp,
        { mode -> rt?.projected(mode) },
    )
}

/**
 * The Routing tile: a title row and a small map of where traffic goes, with a second
 * road while some traffic goes around the VPN.
 */
@Composable
fun RoutingTile(facts: RoutingTileFacts) {
    TileCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TileTitle(title = DashboardWords.title(DashboardTile.Routing))
            Spacer(Modifier.weight(1f))
            Text(
                text = "RU",
                color = TileInk.glyph(TilePalette.current),
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(10.dp))
        RoutingMap(facts = facts)
    }
}

@Composable
private fun RoutingMap(facts: RoutingTileFacts) {
    val p = MaterialTheme.colorScheme
    val zr = TilePalette.current
    // Colors fall back to neutral ones while the tunnel isn't live.
    val ink = if (facts.live) p.onSurface else p.onSurfaceVariant
    val defaultColor = if (facts.live) zr.green else zr.tertiary
    val officialColor = if (facts.live) zr.orange else zr.tertiary
    // A null around means all traffic takes the VPN road.
    val split = facts.around != null
    // Accessibility: the whole map is read as one sentence.
    val tile = Modifier
        .fillMaxWidth()
        .height(MapSize.Height)
        .testTag("tile-routing-map")
        .clearAndSetSemantics { contentDescription = facts.spoken }
    // The Canvas is the first child, so the roads are drawn under the marks and labels.
    Box(tile) {
        // One road to the end mark, and a second one to the lower mark while split.
        Canvas(Modifier.matchParentSize()) {
            val stroke = Stroke(
                width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round,
            )
            // While split, the VPN road bends to the top mark to leave room for the second road;
            // otherwise it runs straight to the centred mark.
            val vpnLane = if (split) Lane.Top else Lane.Middle
            drawPath(roadPath(size.width, size.height, vpnLane, density), defaultColor, style = stroke)
            // The second road always uses officialColor, so it stays apart from the VPN road
            // whenever the tunnel is live.
            if (split) drawPath(roadPath(size.width, size.height, Lane.Bottom, density), officialColor, style = stroke)
        }
        // The device on the left, the end marks on the right.
        Row(Modifier.matchParentSize(), verticalAlignment = Alignment.Top) {
            Box(Modifier.width(MapSize.Device).fillMaxHeight(), contentAlignment = Alignment.Center) {
                Glyph(R.drawable.ic_ms_mobile, null, Modifier.size(16.dp), ink)
            }
            Spacer(Modifier.weight(1f))
            Column(
                Modifier.fillMaxHeight().padding(vertical = MapSize.Inset),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Without a split, the spacers above and below centre the single end mark on the
                // middle road. With a split, the end mark sits at the top and the trailing spacer
                // pushes the around mark to the bottom, matching the Top and Bottom lanes.
                if (!split) Spacer(Modifier.weight(1f))
                Box(Modifier.size(MapSize.End).testTag("tile-routing-end"), contentAlignment = Alignment.Center) {
                    EndMark(facts, ink)
                }
                Spacer(Modifier.weight(1f))
                if (split) {
                    Box(Modifier.size(MapSize.End).testTag("tile-routing-around-mark"), contentAlignment = Alignment.Center) {
                        AroundMark(facts)
                    }
                }
            }
        }
        // Labels beside the end marks.
        Column(
            Modifier.matchParentSize().padding(end = MapSize.End + 6.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // While split, the labels take the top and bottom, one beside each mark.
            val aroundLabel = facts.around
            if (aroundLabel != null) {
                MapLabel(facts.viaVPN, ink, "tile-routing-via")
                Spacer(Modifier.weight(1f))
                MapLabel(aroundLabel, ink, "tile-routing-around")
            } else {
                // The label's bottom edge ends up one inset above the vertical middle, so it sits
                // just above the straight road.
                Spacer(Modifier.weight(1f))
                // Lifted to sit beside the single middle road.
                MapLabel(facts.viaVPN, ink, "tile-routing-via", Modifier.padding(bottom = MapSize.Height / 2 + MapSize.Inset))
            }
        }
    }
}

/** A one-line road label. */
@Composable
private fun MapLabel(text: String, color: Color, tag: String, modifier: Modifier = Modifier) {
    Text(
        text = text, modifier = modifier.testTag(tag), color = color,
        fontSize = 10.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp, maxLines = 1,
    )
}

@Composable
private fun EndMark(facts: RoutingTileFacts, ink: Color) {
    // The `when` covers every End case, so a new case won't compile until it is drawn here.
    when (val end = facts.end) {
        is RoutingTileFacts.End.Flag -> RoundFlag(end.flag, 16.dp)
        RoutingTileFacts.End.Home -> Glyph(R.drawable.ic_ms_home_fill, null, Modifier.size(15.dp), ink)
        RoutingTileFacts.End.Vpn -> Glyph(
            R.drawable.ic_ms_shield_lock_fill, null, Modifier.size(16.dp),
            if (facts.live) TilePalette.current.green else TilePalette.current.tertiary,
        )
    }
}

@Composable
private fun AroundMark(facts: RoutingTileFacts) {
    val flag = facts.aroundFlag
    // Without a flag, a generic globe glyph stands for the way around.
    if (flag != null) {
        // A flag that isn't live is faded and drawn with the muted flag.
        RoundFlag(flag, 16.dp, Modifier.alpha(if (facts.live) 1f else 0.5f), !facts.live)
    } else {
        Glyph(
            R.drawable.ic_ms_language, null, Modifier.size(16.dp),
            if (facts.live) TilePalette.current.secondary else TilePalette.current.tertiary,
        )
    }
}

/** A lane of the route map a road flows through. */
private enum class Lane { Top, Middle, Bottom }

/**
 * A road from the device to the end column: straight along the middle, or bending
 * up to the top lane or down to the bottom lane.
 */
private fun roadPath(width: Float, height: Float, lane: Lane, density: Float): Path {
    // MapSize values are in dp, so each is scaled by density to match the Canvas's pixels; the
    // road starts 3 dp right of the device column.
    val leftX = (MapSize.Device.value + 3f) * density
    val midY = height / 2f
    // Stops 4 dp short of the end column so the road doesn't run under the mark.
    val rightX = width - (MapSize.End.value + 4f) * density
    // Lane height in px: the inset plus half an end mark puts the bent road level with the centre
    // of the top end mark, which the padded end column places at that height.
    val laneY = (MapSize.Inset.value + MapSize.End.value / 2f) * density
    return Path().also { road ->
        road.moveTo(leftX, midY)
        when (lane) {
            Lane.Middle -> road.lineTo(rightX, midY)
            Lane.Top, Lane.Bottom -> {
                // The bottom lane mirrors the top one, the same distance up from the lower edge.
                val endY = if (lane == Lane.Top) laneY else height - laneY
                // Bend over the first 34 dp, then run straight; at density 2f the curve ends 68 px
                // right of leftX.
                road.cubicTo(leftX + 14f * density, midY, leftX + 18f * density, endY, leftX + 34f * density, endY)
                road.lineTo(rightX, endY)
            }
        }
    }
}

/** The Russian routing sheet: the public place, the list of modes, and notes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RussianRoutingSheet(model: RoutingModel, state: TunnelState) {
    // skipPartiallyExpanded opens the sheet fully, with no half-height stop.
    ZrBottomSheet(
        onDismissRequest = model::dismissSheet,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The scroll comes before the bottom padding, so the padding scrolls with the content and
        // isn't a fixed margin.
        Column(
            Modifier
                .fillMaxWidth()
                // Exposes the test tags as resource ids.
                .semantics { testTagsAsResourceId = true }
                .testTag("routing-sheet")
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            SheetBar(
                title = "Russian routing",
                end = {
                    TextButton(onClick = RussianRoutingSheetDone(model), modifier = Modifier.testTag("routing-done"), content = ComposableSingletonsRoutingScreensKt.doneLabel)
                },
            )
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // The public place, when known, heads the list.
                model.place?.let { PlaceHeader(it, vpnIsOn = state is TunnelState.Connected) }
                SettingsCard {
                    // A divider goes before every row except the first, so it only appears between
                    // rows.
                    model.rows.forEachIndexed { i, row ->
                        if (i > 0) HorizontalDivider(Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
                        ModeRow(row, picked = model.picked == row.mode, onPick = { model.pick(row.mode) })
                    }
                }
                // Warns when lockdown may drop traffic kept off the VPN.
                if (RoutingFacts.warnsOfLockdown(state, model.picked)) {
                    Text(
                        "With “Block connections without VPN” on, Android may drop traffic kept off the VPN.",
                        modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp).testTag("routing-lockdown"),
                        color = ZrPalette.current.orange,
                        fontSize = 13.sp,
                    )
                }
                Text(
                    "The Russian list comes from ValsaLia's servers and is refreshed with the server list. A site it does not name is treated as the rest of the internet.",
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp).testTag("routing-footer"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * "You are here": the place's name, flag and address line, followed by a caption
 * that depends on whether the VPN is on. Draws nothing without a place name.
 */
@Composable
private fun PlaceHeader(place: PublicPlace, vpnIsOn: Boolean) {
    // Without a province, both the card and its caption are skipped.
    val province = place.youAreHere ?: return
    SettingsCard {
        Row(
            Modifier
                .fillMaxWidth()
                // Not sibling text nodes — TalkBack reads the place as its one line.
                .semantics(mergeDescendants = true) { }
                .testTag("routing-place")
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            place.flag?.let {
                Text(it, fontSize = 16.sp)
                Spacer(Modifier.width(8.dp))
            }
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    province,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    RoutingWords.placeLine(place.ip, place.operatorLabel),
                    modifier = Modifier.testTag("routing-place-line"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
    Text(
        RoutingWords.headerCaption(vpnIsOn),
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 16.dp).testTag("routing-place-caption"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
}

/** One routing mode in the sheet: title, description lines and an optional reason, checked when picked. */
@Composable
private fun ModeRow(row: RoutingFacts.SheetRow, picked: Boolean, onPick: () -> Unit) {
    // With enabled false, selectable ignores taps; the 0.4 alpha shows that the row can't be
    // picked.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = picked, enabled = row.enabled, role = Role.RadioButton, onClick = onPick)
            .testTag(RoutingTags.mode(row.mode))
            .alpha(if (row.enabled) 1f else 0.4f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                row.mode.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
            row.mode.lines.forEach { line ->
                Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
            // A row that can't be picked says why.
            row.reason?.let { reason ->
                Text(
                    reason,
                    modifier = Modifier.testTag(RoutingTags.reason(row.mode)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
        // The check is hidden with alpha 0 rather than removed, so every row keeps the same text
        // width.
        Spacer(Modifier.width(12.dp))
        // The check keeps its space and only shows on the picked row.
        Glyph(
            R.drawable.ic_ms_check, null,
            Modifier.size(26.dp).alpha(if (picked) 1f else 0f),
            MaterialTheme.colorScheme.primary,
        )
    }
}

/** The Routing tile's facts, from the view model. */
fun routingTileFacts(viewModel: AppViewModel): RoutingTileFacts =
    RoutingFacts.tileFacts(viewModel.tunnelState, viewModel.russianRouting, routingOf(viewModel)?.lastUp)

/**
 * The server list's empty text while Russian routing keeps only Russian nodes;
 * null otherwise.
 */
fun routingListEmptyText(viewModel: AppViewModel): String? = if (viewModel.russianRouting == RussianRouting.OnlyRussia) {
    "No Russian node in your fleet. Change Russian routing on the Routing tile to see the rest."
} else {
    // Any mode other than OnlyRussia gives null.
    null
}
