/*
 * Draws the sites-open dashboard tile and the Resources page from already computed results. The
 * tile turns a SitesOpenSummary into one or two labelled bars, coloured by each bar's tone, above
 * a toned caption. The page merges a direct ResourceSweep and an optional tunnelled one by target
 * ID in pageRows, then lists the merged rows under fixed-width column headers that Cell matches.
 * Both callers pass `now` so ages are rendered relative to it through RelativeAge.
 */
package com.valsalia.android.ui.sites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.dashboard.DashboardWords
import com.valsalia.android.ui.dashboard.TILE_SHAPE
import com.valsalia.android.ui.dashboard.TileGlyph
import com.valsalia.android.ui.dashboard.TileSpinner
import com.valsalia.android.ui.dashboard.TileTitle
import com.valsalia.android.ui.settings.PageTopBar
import com.valsalia.android.ui.settings.RelativeAge
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.screenGround
import com.valsalia.core.logic.DashboardTile
import com.valsalia.core.logic.SitesOpenSummary
import com.valsalia.core.models.ResourceSweep
import java.time.Instant

/**
 * Sites-open tile: the direct bar (and, with [twoBars], the tunnel bar too)
 * over a caption.
 */
@Composable
fun SitesOpenTile(
    summary: SitesOpenSummary,
    now: Instant,
    twoBars: Boolean = false,
) {
    // The tile keeps at least HALF_MIN_HEIGHT, so a one-bar tile does not shrink below that even
    // though it has less content than the two-bar form.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = HALF_MIN_HEIGHT)
            .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TileTitle(DashboardWords.title(DashboardTile.SitesOpen))
            Spacer(Modifier.weight(1f))
            // While a check runs the shield glyph is swapped for a spinner, so the tile shows one
            // or the other, never both.
            if (summary.isChecking) {
                TileSpinner(modifier = Modifier.testTag("tile-sites-busy"))
            } else {
                TileGlyph(R.drawable.ic_ms_shield)
            }
        }
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            val direct = summary.direct
            val at = summary.directMeasuredAt
            // Only the direct bar gets an age suffix, and only when directMeasuredAt is set; with
            // no timestamp the plain direct label is used, and the tunnel bar below always shows
            // its bare label.
            BarRow(
                bar = direct,
                label = at?.let { SitesWords.withAge(direct.label, RelativeAge.text(it, now)) } ?: direct.label,
                labelTag = "tile-sites-direct-label",
                valueTag = "tile-sites-direct-value",
            )
            if (twoBars) {
                BarRow(
                    bar = summary.tunnel,
                    label = summary.tunnel.label,
                    labelTag = "tile-sites-tunnel-label",
                    valueTag = "tile-sites-tunnel-value",
                )
            }
            Text(
                text = summary.caption,
                modifier = Modifier.testTag("tile-sites-caption"),
                color = when (summary.captionTone) {
                    // The `when` covers all three caption tones, so adding a tone to
                    // SitesOpenSummary.CaptionTone will stop this from compiling until a colour is
                    // chosen.
                    SitesOpenSummary.CaptionTone.Plain -> MaterialTheme.colorScheme.onSurfaceVariant
                    SitesOpenSummary.CaptionTone.Good -> TilePalette.current.green
                    SitesOpenSummary.CaptionTone.Bad -> TilePalette.current.red
                },
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun BarRow(
    bar: SitesOpenSummary.Bar,
    label: String,
    labelTag: String,
    valueTag: String,
) {
    // Text and fill colours both come from the bar's tone, so the value text and the filled track
    // always change colour together.
    val colors = barColors(bar.tone)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The label takes the remaining width and ellipsizes on one line, so a long label is
            // cut before the value is ever squeezed.
            Text(
                text = label,
                modifier = Modifier.weight(1f).testTag(labelTag),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(4.dp))
            // Tabular figures give every digit the same width, so the value does not jitter
            // sideways as its number changes between recompositions.
            Text(
                text = bar.value,
                modifier = Modifier.testTag(valueTag),
                color = colors.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            )
        }
        // The bar is drawn under the label row at full tile width, filled to bar.fraction.
        TrackBar(bar.fraction, colors.fill)
    }
}

@Composable
private fun barColors(tone: SitesOpenSummary.Tone): BarColors {
    val tiles = TilePalette.current
    return when (tone) {
        // An unmeasured bar gets a transparent fill, so the track looks empty whatever fraction
        // the summary holds, while its text still shows in the tertiary colour.
        SitesOpenSummary.Tone.Unmeasured -> BarColors(tiles.tertiary, Color.Transparent)
        SitesOpenSummary.Tone.Checking -> BarColors(tiles.secondary, tiles.secondary)
        SitesOpenSummary.Tone.Some -> BarColors(tiles.yellow, tiles.yellow)
        SitesOpenSummary.Tone.All -> BarColors(tiles.green, tiles.green)
        SitesOpenSummary.Tone.None -> BarColors(tiles.red, tiles.red)
    }
}

@Composable
private fun TrackBar(fraction: Double, fill: Color) {
    // The outer box is the grey track and the inner box is the fill, both with the same 3 dp
    // rounding so the fill's ends match the track's.
    Box(
        modifier = Modifier.fillMaxWidth().height(6.dp)
            .background(TilePalette.current.track, RoundedCornerShape(3.dp)),
    ) {
        // The fraction is clamped before use: 1.4 draws a full bar, -0.2 an empty one, and 0.35
        // fills 35% of the width.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0.0, 1.0).toFloat())
                .fillMaxHeight()
                .background(fill, RoundedCornerShape(3.dp)),
        )
    }
}

/**
 * Minimum tile height, used so tiles in the same row line up.
 */
private val HALF_MIN_HEIGHT = 118.dp

// ---- Resources page ----

/**
 * The measured resources: the direct sweep and, with [twoColumns], the
 * tunnelled one beside it, under the age of the shown measurement.
 */
@Composable
fun ResourcesPage(
    sweep: ResourceSweep?,
    measuring: Boolean,
    now: Instant,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    /** The tunnelled sweep, or null. */
    through: ResourceSweep? = null,
    /** Whether a second column is shown at all. */
    twoColumns: Boolean = false,
    /** If the tunnelled column is absent, why. */
    why: String? = null,
) {
    // The page stacks a top bar over a padded body; the bottom padding adds floatingBarClearance
    // so the last rows are not hidden behind a floating bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenGround(ZrPalette.current.background)
            .testTag("resources-page"),
    ) {
        // Refresh is disabled while a measurement runs, so repeated taps cannot start a second
        // refresh from this button.
        PageTopBar(
            title = "Resources",
            backTag = "resources-back",
            onBack = onBack,
            trailing = {
                IconButton(
                    modifier = Modifier
                        .semantics { contentDescription = "Refresh" }
                        .testTag("resources-refresh"),
                    enabled = !measuring,
                    onClick = onRefresh,
                ) { Glyph(R.drawable.ic_ms_refresh, null) }
            },
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp + floatingBarClearance()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The age shown is the tunnelled sweep's if there is one, else the direct one's.
            val stamp = through ?: sweep
            // A spinner replaces the age line while measuring; when not measuring and neither
            // sweep exists, no age line is shown at all.
            if (measuring) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp).testTag("resources-measuring"),
                    strokeWidth = 2.dp,
                )
            } else if (stamp != null) {
                Text(
                    text = RelativeAge.text(stamp.startedAt, now),
                    modifier = Modifier.testTag("resources-age"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // The empty state shows when there is no direct sweep and the tunnelled sweep is
            // either not shown or absent; for example, twoColumns false with only a tunnelled
            // sweep still shows the empty text, though the age line above uses that sweep's time.
            if (sweep == null && (!twoColumns || through == null)) {
                Text(
                    text = "No measurement yet.",
                    modifier = Modifier.testTag("resources-empty"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                )
                // In two-column mode the reason for a missing tunnelled column is shown; in
                // one-column mode the fixed notice is shown instead.
                if (twoColumns) {
                    Why(why)
                } else {
                    Later()
                }
            } else {
                // The column headers; the VPN one only when there is a second column.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The leading weighted spacer pushes the headers to the right edge, where each
                    // takes COLUMN_WIDTH like the Cell beneath it, so headers sit over their
                    // values.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = "without VPN",
                            modifier = Modifier.width(COLUMN_WIDTH).testTag("resources-column"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        if (twoColumns) {
                            Spacer(Modifier.width(COLUMN_GAP))
                            Text(
                                text = "with VPN",
                                modifier = Modifier.width(COLUMN_WIDTH).testTag("resources-column-vpn"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                    HorizontalDivider()
                }
                // Rows keyed by target ID.
                val rows = pageRows(sweep, if (twoColumns) through else null)
                // The tunnelled sweep is passed to pageRows only in two-column mode, so one-column
                // mode never lists tunnelled-only targets.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are keyed by target ID so Compose keeps each row's state with its
                    // target across refreshes; ResourceRowItem(rows, twoColumns) returns a
                    // function that is called here with the item scope and index.
                    items(rows.size, key = { rows[it].target.targetID }) { ResourceRowItem(rows, twoColumns)(this, it) }
                }
                // The outside-the-tunnel note appears only if at least one tunnelled result's
                // detail equals that exact text, so a changed wording on the producing side would
                // hide it.
                if (twoColumns) {
                    // Explain rows whose tunnelled result was taken outside the tunnel.
                    if (rows.any { it.vpn?.detail == "outside the tunnel in this mode" }) {
                        Text(
                            text = "off VPN \u2014 outside the tunnel in this mode, not measured through the VPN.",
                            modifier = Modifier.testTag("resources-outside"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                    Why(why)
                } else {
                    Later()
                }
            }
        }
    }
}

/**
 * Direct rows come first in their sweep order, each paired with the tunnelled result for the same
 * target ID or null; tunnelled-only targets follow with a null direct result. Example: direct A, B
 * and tunnelled B, C give A(a, null), B(b, b'), C(null, c'). If a tunnelled ID repeats,
 * associateBy keeps the last one for pairing.
 */
private fun pageRows(direct: ResourceSweep?, through: ResourceSweep?): List<PageRow> {
    val tunnelled = through?.rows?.associateBy { it.target.targetID } ?: emptyMap()
    val directRows = direct?.rows.orEmpty().map { r ->
        PageRow(r.target, r.result, tunnelled[r.target.targetID]?.result)
    }
    // The set of direct IDs decides which tunnelled rows have already been paired, so a target
    // shared by both sweeps is listed once.
    val known = directRows.map { it.target.targetID }.toSet()
    val tunnelledOnly = through?.rows.orEmpty()
        .filter { it.target.targetID !in known }
        .map { PageRow(it.target, null, it.result) }
    return directRows + tunnelledOnly
}

@Composable
private fun Why(why: String?) {
    // A null reason draws nothing, so callers can pass `why` through without checking it.
    if (why == null) return
    Text(
        text = why,
        modifier = Modifier.testTag("resources-why"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
}

@Composable
private fun Later() {
    // A fixed notice shown wherever the page is in one-column mode.
    Text(
        text = "Through VPN comes in a later version.",
        modifier = Modifier.testTag("resources-later"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
}

/**
 * The three-state `ok` picks both colour and icon: true gives green with a check, false red with a
 * cross, null the muted colour with a neutral mark. The cell is COLUMN_WIDTH wide so it lines up
 * under its header.
 */
@Composable
internal fun Cell(cell: SitesWords.Cell, tag: String) {
    val palette = ZrPalette.current
    val color = when (cell.ok) {
        true -> palette.green
        false -> palette.red
        null -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(
        modifier = Modifier.width(COLUMN_WIDTH),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val resource = when (cell.ok) {
            true -> R.drawable.ic_ms_check_circle_fill
            false -> R.drawable.ic_ms_cancel_fill
            null -> R.drawable.ic_ms_do_not_disturb_on
        }
        Glyph(resource, null, Modifier.size(16.dp), color)
        Spacer(Modifier.width(5.dp))
        Text(
            text = cell.text,
            modifier = Modifier.testTag(tag),
            color = color,
            fontSize = 15.sp,
            maxLines = 1,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * Shared by the column headers and Cell; changing it moves both together.
 */
private val COLUMN_WIDTH = 96.dp
/**
 * The space between the two columns, used by the header row here and visible outside this file.
 */
internal val COLUMN_GAP = 8.dp
