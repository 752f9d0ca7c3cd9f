/*
 * Renders the speed-test page in Compose from the state a SpeedTestModel exposes. It sends the
 * page's controls back to that model through method references such as start, openDetails,
 * confirm, decline and closeDetails; Back goes to onBack instead. SpeedTestScreen puts a fixed top
 * bar over a scrolling column of tiles: scope, dial, download and upload legs, ping, details row
 * and footer. When the model's confirmCellular and showDetails flags are set, it adds the cellular
 * dialog and the details bottom sheet. A DisposableEffect tells the model when the page opens,
 * when the host stops and when the page leaves; a plain DrawScope function draws the dial ring.
 */
package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.brand.TileChevron
import com.valsalia.android.ui.components.flaggedText
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.dashboard.TileCard
import com.valsalia.android.ui.dashboard.TileSpinner
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.theme.opacity
import com.valsalia.android.ui.theme.systemTextButtonColors
import com.valsalia.core.engines.SpeedTestStage
import com.valsalia.core.logic.SpeedTestFacts

/**
 * Side of the square the ring is drawn in. The dial's box is this wide but 24.dp shorter, so the
 * ring overhangs its own layout slot.
 */
private val DIAL = 220.dp

/**
 * Corner shape shared by the legs tile, the ping tile and both cards in the details sheet, so
 * these surfaces match.
 */
private val TILE_SHAPE = RoundedCornerShape(16.dp)

/**
 * The speed-test page. Stateless: the UI state lives in [model]; the screen renders it.
 */
@Composable
fun SpeedTestScreen(model: SpeedTestModel, session: SpeedTestSession, onBack: () -> Unit) {
    // SideEffect runs after every successful composition. So noteSession receives the session
    // again on each recomposition, not only once, and repeated calls with the same session reach
    // the model.
    SideEffect { recordSession(model, session) }
    // Hand the host lifecycle to the model while this screen is composed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on model and lifecycle, so a change to either disposes the previous registration
    // before a new one runs. The lambda's result is the dispose handle, so observeLifecycleEffect
    // must return it from this scope.
    DisposableEffect(model, lifecycle) { observeLifecycleEffect(model, lifecycle) }

    // The outer column keeps the top bar out of the scroll region, so it stays in place while the
    // tiles below scroll.
    Column(
        Modifier.fillMaxSize().testTag("speedtest-page"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageTopBar("Speed test", "speedtest-back", onBack)
        // Padding is applied after verticalScroll, so it sits inside the scrolled content. The
        // bottom part adds floatingBarClearance(), so the footer can scroll up past that reserved
        // height instead of ending under it.
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp + floatingBarClearance()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ScopeTile(model.scopeFacts)
            // The fraction is dialFraction of the displayed rate against scaleMax. drawDialTrack
            // clamps whatever it returns to 0..1, so a result above 1 fills the whole ring and one
            // at or below 0 draws no coloured arc.
            Dial(
                middle = model.dialMiddle,
                fraction = SpeedTestFacts.dialFraction(model.displayedBps, model.scaleMax),
                running = model.running,
                onGo = model::start, // clicking the dial starts a test
            )
            // liveLeg names the stage in progress. Only the matching leg is tinted, and null
            // leaves both legs in the neutral colour.
            LegsTile(model.downLeg, model.upLeg, model.liveLeg)
            PingTile(model.idlePing, model.downPing, model.upPing)
            DetailsRow(model.addressLabel, model.addressText, model::openDetails)
            Footer(model.footer)
        }
    }

    // Cellular ceiling confirmation.
    if (model.confirmCellular) {
        // The dialog's dismiss request is the same decline callback as its Not now button, so a
        // back press or outside tap also declines.
        CellularQuestion(model.ceilingMB, model::confirm, model::decline)
    }
    // Route and path detail on request.
    if (model.showDetails) DetailsSheet(model)
}

/**
 * Hands a session to the model.
 */
internal fun recordSession(model: SpeedTestModel, session: SpeedTestSession) {
    model.noteSession(session)
}

/**
 * Tells the model the screen opened and notifies it when the lifecycle stops;
 * the observer is removed again on dispose.
 */
internal fun DisposableEffectScope.observeLifecycleEffect(
    model: SpeedTestModel,
    lifecycle: Lifecycle,
): DisposableEffectResult {
    // opened() runs each time the effect starts. That is on first composition, and again whenever
    // model or lifecycle changes, after the previous registration's left() call.
    model.opened()
    // Only ON_STOP is forwarded. stopped() can run several times between opened() and left() if
    // the host stops more than once, and no call tells the model about a later restart.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) model.stopped()
    }
    // Registering while the host is already started replays only the upward events (create, start,
    // resume) to the new observer, so no ON_STOP arrives at registration.
    lifecycle.addObserver(observer)
    return onDispose {
        // The observer is removed before left() is called, so no ON_STOP from this observer
        // can reach the model after it has been told of disposal.
        lifecycle.removeObserver(observer)
        model.left()
    }
}

/**
 * "Measuring" header, the scope word with a coloured chip, and the caption below.
 */
@Composable
private fun ScopeTile(scope: SpeedTestFacts.Scope) {
    // Green in tunnel, orange otherwise.
    val accent = if (scope.inTunnel) TilePalette.current.green else TilePalette.current.orange
    TileCard {
        Text(
            "Measuring",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f, fill = false) lets a long word shrink and end in an ellipsis so the chip
            // stays on screen. A short word keeps its own width, and the chip sits right after it
            // rather than at the far end.
            Text(
                scope.word,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).testTag("speedtest-scope-word"),
            )
            Spacer(Modifier.width(10.dp))
            // The chip is accent-coloured text on the accent at 15% alpha. background comes before
            // padding, so the tint covers the padded area too.
            Text(
                scope.chip,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = accent,
                modifier = Modifier
                    .background(accent.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 7.dp, vertical = 1.dp)
                    .testTag("speedtest-scope-chip"),
            )
        }
        Spacer(Modifier.height(3.dp))
        // The caption may carry inline flag images.
        val statement = flaggedText(scope.caption, 13.sp)
        // Text and inlineContent both come from the one flaggedText result, so the placeholders in
        // the text find their matching inline content.
        Text(
            statement.text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            inlineContent = statement.inline,
            modifier = Modifier.testTag("speedtest-scope-caption"),
        )
    }
}

// ---------------------------------------------------------------------
// The dial
// ---------------------------------------------------------------------

@Composable
private fun Dial(
    middle: DialMiddle,
    fraction: Double,
    running: Boolean,
    onGo: () -> Unit,
) {
    // Colours are read here in composition because drawDialTrack runs inside onDraw, which cannot
    // read TilePalette.current.
    val c = TilePalette.current
    val track = c.track
    val accent = c.accent
    val cyan = c.cyan
    val purple = c.purple

    // The box reserves DIAL width but DIAL - 24.dp height. Both children use
    // wrapContentHeight(unbounded = true), so they still measure at the full DIAL height and
    // extend beyond the box. The page therefore gives the ring less vertical room than it draws
    // in.
    Box(
        modifier = Modifier.size(width = DIAL, height = DIAL - 24.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Ring
        Canvas(
            onDraw = { drawDialTrack(track, fraction, cyan, accent, purple, running, this) },
            modifier = Modifier
                .wrapContentHeight(unbounded = true)
                .size(DIAL)
                .padding(6.dp),
        )
        // Centre
        Box(
            modifier = Modifier
                .wrapContentHeight(unbounded = true)
                .size(DIAL),
            contentAlignment = Alignment.Center,
        ) {
            // Ready shows the tappable GO pill. Running shows the stage, the live value or a
            // spinner, the unit and the evidence line. Only the Ready branch has a click handler,
            // so the dial offers no tap target while a test runs.
            when (middle) {
                is DialMiddle.Ready -> {
                    // Round pill button: "GO", with a small "again" once a result exists.
                    Column(
                        modifier = Modifier
                            .size(104.dp)
                            .clip(CircleShape)
                            .background(c.pill)
                            .clickable(
                                role = Role.Button,
                                onClick = onGo,
                            )
                            // Merged semantics make the button a single TalkBack focus.
                            .semantics(mergeDescendants = true) {
                                // The spoken label follows middle.again, so accessibility services
                                // read the same variant the pill shows.
                                dialReadySemantics(middle, this)
                            }
                            .testTag("speedtest-go"),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("GO", color = c.onPill, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        if (middle.again) {
                            Text("again", color = c.onPill.opacity(0.6f), fontSize = 12.sp)
                        }
                    }
                }
                is DialMiddle.Running ->
                Column(
                    // Top-aligned (not Center): stage / value / unit / evidence stack
                    // downwards from the top of the centre area.
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .padding(horizontal = 30.dp)
                        .semantics(mergeDescendants = true) { dialRunningSemantics(this) },
                ) {
                    // Stage caption
                    Text(
                        middle.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        letterSpacing = 1.4.sp,
                        modifier = Modifier.testTag("speedtest-stage"),
                    )
                    // Fixed-height slot: the live value, or a spinner until the first sample.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.height(56.dp),
                    ) {
                        // Reading value once into a local lets the null check smart-cast it for
                        // the Text call below.
                        val live = middle.value
                        if (live != null) {
                            Text(
                                live,
                                modifier = Modifier.testTag("speedtest-live"),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 48.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                // Tabular digits keep the width steady while the value changes.
                                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                            )
                        } else {
                            // The spinner holds the 56.dp slot until the first sample, so the unit
                            // and evidence rows do not shift when the value appears.
                            TileSpinner(size = 30.dp, lineWidth = 3.dp)
                        }
                    }
                    // Unit stays in the layout but is invisible until a value exists.
                    Text(
                        "Mbit/s",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        modifier = Modifier.alpha(if (middle.value != null) 1f else 0f),
                    )
                    // Evidence micro-row
                    Text(
                        middle.evidence,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 1,
                        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
    }
}

/**
 * Places the download and upload legs side by side with a 1.dp divider between them.
 * IntrinsicSize.Min gives the row the taller leg's height, so the divider's fillMaxHeight has a
 * bounded height to fill; inside the scrolling column it would otherwise get none.
 */
@Composable
private fun LegsTile(
    down: SpeedTestFacts.Leg,
    up: SpeedTestFacts.Leg,
    live: SpeedTestStage?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Leg(
            title = "Download",
            leg = down,
            tint = if (live == SpeedTestStage.Download) TilePalette.current.cyan else null,
            down = true,
            valueTag = "speedtest-down-value",
            detailTag = "speedtest-down-detail",
        )
        // Padding comes before background, so the divider line is inset 4.dp from the top and
        // bottom of the row.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .padding(vertical = 4.dp)
                .background(TilePalette.current.tertiary.opacity(0.6f)),
        )
        Leg(
            title = "Upload",
            leg = up,
            tint = if (live == SpeedTestStage.Upload) TilePalette.current.purple else null,
            down = false,
            valueTag = "speedtest-up-value",
            detailTag = "speedtest-up-detail",
        )
    }
}

/**
 * One measurement leg (download or upload): an arrow and title, the big value (prefixed by "≥"
 * when the leg is a lower bound, dimmed when there is no value yet) and a detail line below.
 */
@Composable
private fun RowScope.Leg(
    title: String,
    leg: SpeedTestFacts.Leg,
    tint: Color?,
    down: Boolean,
    valueTag: String,
    detailTag: String,
) {
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // The merged node's description joins title, an optional "at least ", value and detail. For
    // example, Download with atLeast true, value "250" and detail "d" reads "Download at least 250
    // d"; without the flag the "at least " part is dropped.
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(horizontal = 16.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$title ${if (leg.atLeast) "at least " else ""}${leg.value} ${leg.detail}" },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow and the title share the tint and fall back to onSurfaceVariant when this
            // leg is not the live one.
            Glyph(
                id = if (down) R.drawable.ic_ms_arrow_downward else R.drawable.ic_ms_arrow_upward,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tint ?: onSurfaceVariant,
            )
            Spacer(Modifier.width(4.dp))
            Text(title, color = tint ?: onSurfaceVariant, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // Bottom alignment plus the 4.dp bottom padding sets the smaller ≥ sign low, next to the
        // foot of the 36sp value.
        Row(verticalAlignment = Alignment.Bottom) {
            if (leg.atLeast) {
                Text(
                    "≥",
                    fontSize = 22.sp,
                    color = onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                Spacer(Modifier.width(4.dp))
            }
            // The em dash is the no-value marker. Only an exact "—" string is drawn in the
            // tertiary colour; any other string gets onSurface.
            Text(
                leg.value,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                color = if (leg.value == "—") TilePalette.current.tertiary else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                modifier = Modifier.testTag(valueTag),
            )
        }
        Text(
            leg.detail,
            fontSize = 13.sp,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            color = onSurfaceVariant,
            maxLines = 1,
            modifier = Modifier.testTag(detailTag),
        )
    }
}

// Spoken description of a leg for accessibility services.
private fun Modifier.legContentDescription(title: String, leg: SpeedTestFacts.Leg): Modifier = semantics {
    // The spoken text comes from SpeedTestWords.legSpoken, using the title, value and lower-bound
    // flag; the detail line is not passed in.
    contentDescription = SpeedTestWords.legSpoken(title, leg.value, leg.atLeast)
}

// Tile with the idle, download and upload ping columns.
@Composable
private fun PingTile(idle: SpeedTestFacts.Ping, down: SpeedTestFacts.Ping, up: SpeedTestFacts.Ping) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // The weighted Ping label takes the free width, which pushes the ms unit to the right end
        // of the header.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start
        ) {
            Text("Ping", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, )
            Text("ms", color = TilePalette.current.tertiary, fontSize = 13.sp)
        }
        Spacer(Modifier.height(4.dp))
        // Three equal-weight columns whose dot colours match the stage colours used for the legs
        // and in the details table.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            PingColumn("Idle", TilePalette.current.yellow, idle, "speedtest-ping-idle")
            PingColumn("Download", TilePalette.current.cyan, down, "speedtest-ping-down")
            PingColumn("Upload", TilePalette.current.purple, up, "speedtest-ping-up")
        }
    }
}

// A weighted column that shows a coloured dot with a title, then the median and
// jitter values of a ping result.
@Composable
private fun RowScope.PingColumn(
    title: String,
    dot: Color,
    ping: SpeedTestFacts.Ping,
    tag: String,
) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // The merged node carries a description built by SpeedTestWords.pingSpoken from the title,
    // median and jitter strings.
    Column(
        Modifier
            .weight(1f)
            .semantics(mergeDescendants = true) { contentDescription = SpeedTestWords.pingSpoken(title, ping.median, ping.jitter) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(dot, CircleShape))
            Spacer(Modifier.width(5.dp))
            Text(
                text = title,
                color = dim,
                fontSize = 13.sp,
            )
        }
        // Only a median equal to "—" is dimmed. The jitter line below always uses the dim colour.
        Text(
            modifier = Modifier.testTag(tag),
            text = ping.median,
            // Unmeasured reads as a quiet dash.
            color = if (ping.median == "—") TilePalette.current.tertiary
                    else MaterialTheme.colorScheme.onSurface,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
        Text(
            text = ping.jitter,
            color = dim,
            fontSize = 13.sp,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * The details row: a "Details" label, the formatted label/value text, and a chevron
 * tinted `tertiary`. The whole row is a button that calls [onClick].
 */
@Composable
private fun DetailsRow(label: String, value: String, onClick: () -> Unit) {
    // Modifier order matters here. clip before background and clickable keeps the fill and the
    // press ripple inside the 18.dp corners. The empty merging semantics makes the row one focus.
    // Padding after clickable leaves the padded edges tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { }
            .testTag("speedtest-details")
            .padding(start = 16.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Details",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(12.dp))
        // Tabular figures so changing digits keep a fixed advance.
        Text(
            text = SpeedTestWords.detailsRow(label, value),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
        Spacer(Modifier.width(8.dp))
        TileChevron(16.dp, TilePalette.current.tertiary)
    }
}

/**
 * Stacks the footer lines centred, 4.dp apart, merged into one accessibility node. An empty list
 * still leaves a zero-height column that takes part in the parent's 12.dp spacing.
 */
@Composable
private fun Footer(lines: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .semantics(mergeDescendants = true) { }
            .testTag("speedtest-footer"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        lines.forEach { line ->
            Text(
                text = line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** The details sheet: a "Details" heading with a Done button, a result facts card, and a
 * per-phase ping table. */
@Composable
private fun ColumnScope.DetailsSheetContent(model: SpeedTestModel) {
    // verticalScroll comes before the padding, so the side and bottom padding scroll with the
    // content. The pane title is set on this scrolling column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { detailsSheetSemantics() }
            .testTag("speedtest-details-sheet")
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Details",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Done and a sheet dismissal both call closeDetails. The sheet stays on screen only
            // while showDetails holds.
            TextButton(
                onClick = { model.closeDetails() },
                modifier = Modifier.testTag("speedtest-details-done"),
                colors = systemTextButtonColors(),
            ) {
                Text(SpeedTestWords.DONE)
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // One row per fact, in list order. Each tag comes from SpeedTestTags.fact(fact.label),
            // so two facts with the same label share a tag.
            for (fact in model.facts) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .semantics(mergeDescendants = true) { factSemantics() }
                        .testTag(SpeedTestTags.fact(fact.label)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(fact.label, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        fact.value,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        // Tabular figures so values line up digit-for-digit across rows.
                        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
                .padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            val p = TilePalette.current
            // The header's cells come from PING_TABLE_COLUMNS. Each data row's table list needs
            // the same count for the fixed-width cells to form aligned columns.
            TableRow(title = "Ping, ms", dot = null, cells = SpeedTestWords.PING_TABLE_COLUMNS, head = true)
            TableRow(title = "Idle", dot = p.yellow, cells = model.idlePing.table)
            // Dividers separate the data rows only; none sits under the header row.
            HorizontalDivider(color = p.tertiary.opacity(0.4f))
            TableRow(title = "Download", dot = p.cyan, cells = model.downPing.table)
            HorizontalDivider(color = p.tertiary.opacity(0.4f))
            TableRow(title = "Upload", dot = p.purple, cells = model.upPing.table)
        }
        // Ping assessment caption.
        Text(
            model.pingNote,
            modifier = Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

// A single row of the speed test results table: a title with an optional
// coloured dot, followed by the value cells.
@Composable
private fun TableRow(title: String, dot: Color?, cells: List<String>, head: Boolean = false) {
    // Every cell gets this fixed 54.dp width and end alignment, while the weighted title takes the
    // remaining width. So cells line up vertically across rows whatever their text.
    val mono = Modifier.width(54.dp)
    // head switches the row to a 32.dp minimum height and smaller, dimmer text; data rows keep a
    // 40.dp minimum.
    Row(
        Modifier.fillMaxWidth().heightIn(min = if (head) 32.dp else 40.dp)
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // A null dot, as in the header, omits both the dot and its spacer, so the title starts
            // flush.
            if (dot != null) {
                Box(Modifier.size(7.dp).background(dot, CircleShape))
                Spacer(Modifier.width(6.dp))
            }
            Text(title, color = if (head) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                fontSize = if (head) 13.sp else 15.sp, maxLines = 1)
        }
        cells.forEach {
            Text(it, modifier = mono, textAlign = TextAlign.End,
                fontSize = if (head) 13.sp else 15.sp,
                color = if (head) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"))
        }
    }
}

/**
 * Asks before running a test on cellular. The title names [ceilingMB].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CellularQuestion(
    ceilingMB: Long,
    onRun: () -> Unit,
    onCancel: () -> Unit,
) {
    // A back press or an outside tap calls onCancel, so dismissal counts as declining; only the
    // Run it button calls onRun.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                onClick = onRun,
                colors = systemTextButtonColors(),
                modifier = Modifier.testTag("speedtest-cellular-run"),
            ) {
                Text("Run it")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                colors = systemTextButtonColors(),
                modifier = Modifier.testTag("speedtest-cellular-cancel"),
            ) {
                Text("Not now")
            }
        },
        title = { Text(SpeedTestWords.cellularTitle(ceilingMB)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(SpeedTestWords.CELLULAR_MESSAGE)
            }
        },
        modifier =
            Modifier
                .semantics { testTagsAsResourceId = true }
                .testTag("speedtest-cellular"),
    )
}

/** Bottom sheet with the details; dismissing it closes the details. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DetailsSheet(model: SpeedTestModel) {
    // skipPartiallyExpanded = true opens the sheet fully instead of stopping at a partial height.
    ModalBottomSheet(
        onDismissRequest = model::closeDetails,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = TilePalette.current.ground,
    ) {
        DetailsSheetContent(model)
    }
}

/**
 * The dial's ring: the [track] over its 270° sweep, open at the bottom, and the part that
 * [fraction] fills in the cyan-to-purple stroke, dimmed while no test runs.
 */
private fun drawDialTrack(
    track: Color,
    fraction: Double,
    cyan: Color,
    accent: Color,
    purple: Color,
    running: Boolean,
    scope: DrawScope,
) = with(scope) {
    // The 10.dp stroke is centred on the arc's bounds, so half of it lies outside them. The
    // Canvas's 6.dp padding keeps that half within the DIAL square.
    val stroke = Stroke(width = 10.dp.toPx(), cap = StrokeCap.Round)
    // Angles run clockwise from three o'clock. Starting at 135° and sweeping 270° ends at 45°,
    // which leaves a 90° gap centred at the bottom.
    drawArc(track, 135f, 270f, useCenter = false, style = stroke)
    // For example, 0.5 sweeps 135° and ends at the top, 1.4 is clamped to 1.0 for the full 270°,
    // and any value at or below 0 skips the coloured arc.
    val filled = fraction.coerceIn(0.0, 1.0).toFloat()
    if (filled > 0f) {
        // The sweep gradient spreads its colours round the full circle from three o'clock, not
        // along the arc. Repeating cyan at the end makes the colour continuous where the circle
        // closes. The arc is drawn at 0.6 alpha when no test runs.
        drawArc(
            Brush.sweepGradient(listOf(cyan, accent, purple, cyan)),
            135f,
            270f * filled,
            useCenter = false,
            style = stroke,
            alpha = if (running) 1f else 0.6f,
        )
    }
}

/** The GO button is read as what it does. */
private fun dialReadySemantics(middle: DialMiddle.Ready, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = SpeedTestWords.goSpoken(middle.again)
}

/** The running dial's stage and value are announced as they change. */
private fun dialRunningSemantics(receiver: SemanticsPropertyReceiver) {
    // Polite lets each announcement wait until current speech ends rather than interrupting it.
    receiver.liveRegion = LiveRegionMode.Polite
}

private fun SemanticsPropertyReceiver.detailsSheetSemantics() {
    // The pane title lets accessibility services announce the sheet content as a named pane when
    // it appears.
    paneTitle = SpeedTestWords.DETAILS
}

/** A fact row is one node: its label and value are read together. */
private fun SemanticsPropertyReceiver.factSemantics() {}
