package com.valsalia.android.ui.carry

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.brand.TileChevron
import com.valsalia.android.ui.dashboard.TileCard
import com.valsalia.android.ui.settings.RelativeAge
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.core.logic.FleetSilence
import com.valsalia.core.logic.WorkingServers

import java.time.Instant

/**
 * The "Working servers" tile. Four states: Running (a progress track, the percent and the figures
 * so far), Tested (the last figures and when they were tested), Not tested yet and Detecting (a
 * muted line, no figures).
 *
 * Renders [WorkingServers]; holds no detection logic.
 */
@Composable
fun WorkingServersTile(
    state: WorkingServers,
    now: Instant,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    TileCard {
        // Title row: muted lead words, the bold figures part, a chevron, and the percent while running.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When figures is null only the muted lead is shown.
            val (lead, figures) = CarryWords.tileTitle(state)
            // Weight with fill = false lets the title be as narrow as its text. It shares the
            // leftover row width with the weighted spacer, so a long title ellipsizes instead of
            // pushing the chevron and percent out of the row.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = muted)) { append(lead) }
                    if (figures != null) {
                        withStyle(
                            SpanStyle(color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold),
                        ) { append(figures) }
                    }
                },
                modifier = Modifier.weight(1f, fill = false).testTag("carry-tile-title"),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(4.dp)) // fixed gap before the chevron
            TileChevron(size = 16.dp, tint = TilePalette.current.tertiary)
            // The weight pushes the percent to the far end of the row.
            Spacer(Modifier.weight(1f).width(10.dp)) // keeps the percent off the chevron
            when (state) {
                is WorkingServers.Running ->
                    Text(
                        text = CarryWords.tilePercent(state.percent),
                        modifier = Modifier.testTag("carry-tile-percent"),
                        color = muted,
                        // Tabular digits so the percent doesn't jitter as it changes.
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                    )
                else -> Unit
            }
        }

        Spacer(Modifier.height(8.dp))
        // Detecting is matched by value, the others by type; the when covers every state.
        when (state) {
            WorkingServers.Detecting -> Muted(text = "Detecting network…")
            is WorkingServers.NotTested -> Muted(text = "Not tested yet")
            is WorkingServers.Running -> {
                // Percent is on a 0 to 100 scale, so 37 draws a 0.37 fill.
                TileTrack(fraction = state.percent / 100.0)
                Spacer(Modifier.height(8.dp))
                Figures(ways = state.ways, servers = state.servers, soFar = true)
            }
            is WorkingServers.Tested -> {
                // Separate call site from the Running branch, so each keeps its own size step.
                Figures(ways = state.ways, servers = state.servers, soFar = false)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = CarryWords.lastTested(RelativeAge.text(state.at, now)),
                    modifier = Modifier.testTag("carry-tile-tested"),
                    color = muted,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

// The sizes the figures step down through, biggest to smallest; the last one is final.
private val FIGURE_SIZES = listOf(20, 17, 15)

/** The muted category line for the states with no figures (Detecting, Not tested yet). */
@Composable
private fun Muted(text: String) {
    Text(
        text = text,
        modifier = Modifier.testTag("carry-tile-line"),
        color = TilePalette.current.tertiary,
        fontSize = 15.sp,
    )
}

/**
 * The [CarryWords.figures] text in bold (+ " so far" muted and Normal if [soFar]), stepping down
 * through [FIGURE_SIZES] while the line overflows the tile. The overflow callback bumps the step
 * until the smallest size, and a fresh (ways, servers, soFar) combination resets to the largest.
 */
@Composable
private fun Figures(ways: Int, servers: Int, soFar: Boolean) {
    // Keyed on the figures, so a new (ways, servers, soFar) starts again at 20 sp. Within one
    // combination the step only ever grows, so widening the tile later does not bring the bigger
    // size back.
    val step = remember(ways, servers, soFar) { mutableIntStateOf(0) }
    // Each overflowing layout bumps the step and recomposes at the next size. With three sizes
    // that is at most two extra passes, and at 15 sp any remaining overflow is clipped.
    Text(
        text = buildAnnotatedString {
            // Tabular digits keep every digit the same width, so the size chosen for one count
            // stays close for the next.
            withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")) { append(CarryWords.figures(ways, servers)) }
            if (soFar) withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Normal)) { append(" so far") }
        },
        modifier = Modifier.testTag("carry-tile-figures"),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = FIGURE_SIZES[step.intValue].sp,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Clip,
        onTextLayout = { if (it.hasVisualOverflow && step.intValue < FIGURE_SIZES.lastIndex) step.intValue++ },
    )
}

/** The slim progress track: a palette track well with a flat `onSurfaceVariant` fill. */
@Composable
private fun TileTrack(fraction: Double) {
    // A 3 dp corner radius on a 6 dp high track gives fully rounded ends.
    Box(
        modifier =
            Modifier.fillMaxWidth().height(6.dp)
                .background(TilePalette.current.track, RoundedCornerShape(3.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Clamped so that a percent outside 0 to 100 draws an empty or full track rather than a
        // width fraction outside 0 to 1.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(fraction.coerceIn(0.0, 1.0).toFloat())
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.onSurfaceVariant, RoundedCornerShape(3.dp)),
        )
    }
}

/**
 * The banner shown while the fleet is silent: a tinted orange block with the title and body of
 * [silence], no chevron.
 */
@Composable
fun FleetSilenceBanner(silence: FleetSilence, modifier: Modifier = Modifier) {
    // Modifier order matters here. The background comes before the padding, so the tint covers the
    // padded area. Merging descendants makes title and body one accessibility node, found by the
    // test tag.
    Column(
        modifier =
            modifier.fillMaxWidth()
                .background(ZrPalette.current.orange.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                // Merged into one accessibility node, located via `carry-silence`.
                .semantics(mergeDescendants = true) { }
                .testTag("carry-silence")
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = silence.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = silence.body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
        )
    }
}
