/*
 * Draws a Compose card reporting an IP-address check, with no state of its own, so every value
 * comes from the facts and parameters on each recomposition. IPAddressTile builds the title row,
 * then branches on facts.body to Single or Halves, and appends the why text when given. The
 * expanded flag is used twice: it picks the title chevron and it is passed down to Halves to show
 * or hide detail lines. Single and Halves share PlaceLine and DotLine, and color maps each tone to
 * a palette colour for the dots and the red text.
 */
package com.valsalia.android.ui.egress

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.ui.dashboard.DashboardWords
import com.valsalia.android.ui.dashboard.TILE_SHAPE
import com.valsalia.android.ui.dashboard.TileGlyph
import com.valsalia.android.ui.dashboard.TileSpinner
import com.valsalia.android.ui.dashboard.TileTitle
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.core.logic.DashboardTile
import com.valsalia.core.logic.IPAddressFacts

/**
 * The IP-address tile: a title row, then either a single exit (place, state,
 * address, note) or the split view's halves, and an optional "why" line.
 *
 * The split view's per-half detail sub-lines expand/collapse with `expanded`;
 * single mode has none.
 */
@Composable
fun IPAddressTile(
    facts: IPAddressFacts,
    /** The page's Details expand/collapse — the split view's per-half detail lines. */
    expanded: Boolean,
    /** When routing is DOWN, the plain-language why; the tile states it flatly. */
    why: String? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Title row — a spinner while checking, otherwise a chevron for the
        // split view or a refresh glyph.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TileTitle(
                DashboardWords.title(DashboardTile.IpAddress),
                Modifier.weight(1f),
                opens = false,
            )
            // isChecking is tested first, so the spinner replaces the chevron even when the body
            // is Halves; only a settled Halves body gets the up or down arrow.
            when {
                facts.isChecking -> TileSpinner(Modifier.testTag("tile-ip-busy"))
                facts.body is IPAddressFacts.Body.Halves ->
                    TileGlyph(
                        if (expanded) R.drawable.ic_ms_keyboard_arrow_up
                        else R.drawable.ic_ms_keyboard_arrow_down,
                    )
                else -> TileGlyph(R.drawable.ic_ms_refresh)
            }
        }
        Spacer(Modifier.height(6.dp))
        // While checking, the body stays visible at reduced opacity.
        Box(
            modifier = Modifier.alpha(if (facts.isChecking) 0.55f else 1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Binding body to a val lets each branch smart-cast it and read body.single or
            // body.halves directly.
            when (val body = facts.body) {
                is IPAddressFacts.Body.Single -> Single(body.single)
                is IPAddressFacts.Body.Halves -> Halves(body.halves, expanded)
            }
        }
        // The why line sits outside the faded Box, so it stays at full opacity while checking, and
        // it shows for both single and split bodies.
        if (why != null) {
            Text(
                text = why,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .testTag("tile-ip-why"),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun Single(single: IPAddressFacts.Single) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The place shows in red when there is no address and the tone is bad;
        // the note under it says what it means.
        val placeColor =
            if (single.address == null && single.tone == IPAddressFacts.Tone.Bad) {
                TilePalette.current.red
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        PlaceLine(single.flag, single.place, "tile-ip-place", placeColor)
        // The row is drawn when either value is present; with only an address, the weighted Spacer
        // below still pushes the address to the right edge.
        if (single.state != null || single.address != null) {
            // The address shares the state line's right edge.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // DotLine returns Unit, so the let result is non-null whenever state is set; the
                // elvis Spacer runs only when state is null and keeps the layout's weight in
                // place.
                single.state?.let {
                    DotLine(
                        color(single.tone),
                        it,
                        "tile-ip-state",
                        modifier = Modifier.weight(1f),
                    )
                } ?: Spacer(Modifier.weight(1f))
                // This 12dp gap is always added, even when there is no address to separate.
                Spacer(Modifier.width(12.dp))
                single.address?.let {
                    // The font feature "tnum" asks for tabular digits so addresses line up in
                    // equal-width figures, and maxLines keeps the address on one line.
                    Text(
                        text = it,
                        modifier = Modifier.testTag("tile-ip-address"),
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
        // The note turns red on a Bad tone whether or not an address exists, unlike the place,
        // which also requires the address to be null.
        single.note?.let {
            Text(
                text = it,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .testTag("tile-ip-note"),
                fontSize = 13.sp,
                color =
                    if (single.tone == IPAddressFacts.Tone.Bad) TilePalette.current.red
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun Halves(
    halves: List<IPAddressFacts.Half>,
    expanded: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each half's index feeds the EgressTags calls, so its test tags come from its position in
        // the list.
        halves.forEachIndexed { index, half ->
            Column {
                DotLine(color(half.tone), half.label, EgressTags.half(index))
                PlaceLine(half.flag, half.place, EgressTags.halfPlace(index), MaterialTheme.colorScheme.onSurface)
                // The half's detail line shows only while expanded.
                if (expanded && half.detail != null) {
                    Text(
                        text = half.detail,
                        modifier = Modifier.testTag(EgressTags.halfDetail(index)),
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
    }
}

/** "<flag> <place>" — an overlong place wraps to a second line. */
@Composable
private fun PlaceLine(
    flag: String?,
    place: String,
    tag: String,
    color: Color,
) {
    // With no flag the place stands alone; past two lines it is cut with an ellipsis rather than
    // growing the tile.
    Text(
        text = if (flag != null) "$flag $place" else place,
        modifier = Modifier.testTag(tag),
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        color = color,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A status dot + one label line, clamped with an ellipsis. */
@Composable
private fun DotLine(
    color: Color,
    text: String,
    tag: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the Row, so a weight from Single sizes the whole dot line and
    // the label ellipsizes inside that width.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The 7dp circle is filled with the tone colour passed in, usually from color().
        Box(Modifier.size(7.dp).background(color, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            modifier = Modifier.testTag(tag),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun color(tone: IPAddressFacts.Tone): Color {
    // Reading TilePalette.current is a composition-local lookup, which is why this mapping must
    // itself be @Composable.
    val colors = TilePalette.current
    // With no else branch, this when expression must cover every Tone, so adding a tone fails to
    // compile until it is given a colour here.
    return when (tone) {
        IPAddressFacts.Tone.Neutral -> colors.tertiary
        IPAddressFacts.Tone.Own -> colors.orange
        IPAddressFacts.Tone.Vpn -> colors.green
        IPAddressFacts.Tone.Bad -> colors.red
    }
}
