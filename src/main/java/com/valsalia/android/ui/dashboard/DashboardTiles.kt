/*
 * Draws two dashboard tiles in Compose: a session tile with traffic figures and uptime, and an API
 * tile that turns probed endpoint facts into a status word, an icon and two rows of labelled
 * facts. The session tile reads the tunnel state from the view model and takes its current time
 * from tickingNow, which is keyed on whether the tunnel is connected. The API tile runs its inputs
 * through doorFacts into CentralDoorFacts.build before drawing anything. Both tiles sit inside
 * TileCard and begin with TileTitle, and they lay out their values with the weighted Figure and
 * Fact column helpers.
 */
package com.valsalia.android.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.tickingNow
import com.valsalia.android.ui.uptime
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.brand.TileChevron
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.core.logic.CentralDoorFacts
import com.valsalia.core.logic.DashboardTile
import com.valsalia.core.logic.DoorName
import com.valsalia.core.logic.Volume
import com.valsalia.core.models.ExtensionDoorNote
import com.valsalia.core.models.Server

import java.time.Instant

// Dashboard tiles: the Session card and the API-connection door card,
// plus the shared tile scaffolding.

/// One-second read cadence, in milliseconds.
const val DOOR_READ_MS = 1_000L

/** Session tile. With counters, the session's received/sent volume and
 * uptime over the ticking clock; without, an idle note. An optional
 * speed-test pill sits below. */
@Composable
fun SessionTile(viewModel: AppViewModel, session: SessionTileModel, onSpeedTest: (() -> Unit)? = null) {
    // Any state other than TunnelState.Connected makes connected null, which turns off the live
    // clock and blanks the uptime figure.
    val state = viewModel.tunnelState
    val connected = state as? TunnelState.Connected
    val liveClock = connected != null
    // remember keeps the same function reference across recompositions, so tickingNow receives one
    // stable clock source rather than a new one on each pass.
    val clock = remember { System::currentTimeMillis }
    val nowMs = tickingNow(liveClock, clock)
    // Totals are null only when the session has no counters, and that is what selects the idle
    // note below. The counters get both the current state and the instant built from nowMs, so the
    // figures follow the same clock as the uptime.
    val totals = session.counters?.totals(state, Instant.ofEpochMilli(nowMs))
    TileCard {
        TileTitle(DashboardWords.title(DashboardTile.Session))
        Spacer(Modifier.height(10.dp))
        // The row has a fixed 44dp height in both branches, so switching between figures and the
        // idle note does not change the tile's height.
        Row(Modifier.fillMaxWidth().height(44.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            if (totals != null) {
                Figure("Downloaded", Volume.short(totals.rx), "tile-session-received")
                Figure("Uploaded", Volume.short(totals.tx), "tile-session-sent")
                // Counters can exist while the tunnel is not connected; in that case, or when
                // since is zero or negative, the uptime shows "—". For example, since = 0 gives
                // "—" rather than an uptime measured from the epoch.
                val formed =
                    connected?.since
                        ?.takeIf { it > 0 }
                        ?.let { uptime(it, nowMs) } ?: "—"
                Figure("Connected for", formed, "tile-session-clock")
            } else {
                Text(
                    "Not connected · the test measures your own line",
                    modifier = Modifier.testTag("tile-session-idle"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
        // With the default null callback no pill is drawn, and neither is its spacer.
        if (onSpeedTest != null) {
            Spacer(Modifier.height(10.dp))
            SpeedTestPill(onSpeedTest)
        }
    }
}

/** Full-width pill button that starts the speed test. */
@Composable
private fun SpeedTestPill(onClick: () -> Unit) {
    // The clickable modifier comes after clip, so the touch ripple follows the rounded shape.
    // mergeDescendants lets accessibility services read the glyph and label as one button.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(TilePalette.current.pill)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {}
            .testTag("tile-session-speedtest"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph has no description because the label beside it already names the action.
        Glyph(R.drawable.ic_ms_speed, contentDescription = null, modifier = Modifier.size(16.dp), tint = TilePalette.current.onPill)
        Spacer(Modifier.width(7.dp))
        Text("Run speed test", color = TilePalette.current.onPill, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A labelled figure in a weighted column; the value uses tabular
 * numerals so it does not drift horizontally as it changes. */
@Composable
private fun RowScope.Figure(
    label: String,
    value: String,
    tag: String,
) {
    // Each figure takes an equal weight; with three figures, each gets a third of the width left
    // after the two 14dp gaps.
    Column(Modifier.weight(1f)) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 1,
        )
        // The tnum feature gives digits equal widths, so a value such as "9.8 MB" changing to
        // "10.1 MB" shifts less as it updates.
        Text(
            value,
            modifier = Modifier.testTag(tag),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/** The connection-door tile. A null facts argument draws no card. */
@Composable
fun ApiTile(
    facts: CentralEndpoint.Facts?,
    servers: List<Server>,
    extensionDoor: ExtensionDoorNote? = null,
) {
    // The early return leaves nothing in the composition, not even an empty card.
    facts ?: return
    val door = doorFacts(facts, servers, extensionDoor)
    TileCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TileTitle(DashboardWords.title(DashboardTile.Api), Modifier.weight(1f))
            // While the door is still being chosen, a spinner replaces the icon. Otherwise the
            // Direct glyph shows the outward arrow, and any other glyph shows the split icon.
            if (door.word == CentralDoorFacts.Word.Searching) {
                TileSpinner()
            } else {
                TileGlyph(if (door.glyph == CentralDoorFacts.Glyph.Direct) R.drawable.ic_ms_arrow_outward else R.drawable.ic_ms_call_split)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The word's colour comes from TileInk.apiWord, chosen by the door word and the current
        // palette.
        Text(
            door.wordText,
            modifier = Modifier.testTag("tile-api-word"),
            color = TileInk.apiWord(door.word, TilePalette.current),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Spacer(Modifier.height(10.dp))
        // The weights sum to 3.1, so Road gets about 42%, Through about 35% and the time fact
        // about 23% of the width after the gaps.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Fact("Road", door.road, 1.3f)
            Fact("Through", door.through, 1.1f)
            Fact(door.timeLabel, door.time, 0.7f)
        }
        // The endpoint pair: the app and extension addresses.
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Equal weights split the endpoint row in half between the app and extension
            // addresses.
            Fact("App", door.appAddress, 1.0f)
            Fact("Extension", door.extensionAddress, 1.0f)
        }
    }
}

/** Maps the probed door facts to what the API tile shows. */
fun doorFacts(
    door: CentralEndpoint.Facts,
    servers: List<Server>,
    extensionDoor: ExtensionDoorNote? = null,
) = CentralDoorFacts.build(
    door = door.host,
    isDirect = door.isOwnMachine,
    viaVLESS = false,
    nodeLabel = if (door.isOwnMachine) null else DoorName.label(door.host, servers),
    seconds = door.race?.took,
    isChoosing = door.racing,
    race = door.race,
    port = door.port,
    answeredAt = door.answeredAt,
    extensionDoor = extensionDoor,
)

/**
 * Fact is a smaller label/value column than Figure; its value may wrap to two lines and then ends
 * with an ellipsis, while Figure keeps to one line.
 */
@Composable
private fun RowScope.Fact(
    label: String,
    value: String,
    weight: Float,
) {
    // The weight comes from the caller, so the proportions of each row are set where the row is
    // built.
    Column(Modifier.weight(weight)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ---------- tile scaffolding ----------

/** Surface-filled card in the tile shape, 16×14 padding. */
@Composable
fun TileCard(content: @Composable () -> Unit) {
    // The background is applied before the padding, so the surface fill also covers the 16×14
    // inset.
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Children are composed inside a Column, so the content of every tile stacks vertically.
        content()
    }
}

/**
 * opens defaults to true, so a title shows a chevron unless the caller passes false; both tiles
 * here use the default.
 */
@Composable
fun TileTitle(
    title: String,
    modifier: Modifier = Modifier,
    opens: Boolean = true,
) {
    // ApiTile passes weight(1f) through this modifier, so the title fills the row and pushes the
    // spinner or glyph to the end.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TileInk.title(TilePalette.current), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The chevron marks a tile that opens further detail.
        if (opens) {
            Spacer(Modifier.width(4.dp))
            TileChevron(16.dp, TilePalette.current.tertiary)
        }
    }
}

/**
 * The 16dp size is chained after the caller's modifier, so a size passed in by the caller is
 * overridden.
 */
@Composable
fun TileGlyph(
    id: Int,
    modifier: Modifier = Modifier,
) {
    // Decorative glyph — the neighbouring label carries the meaning, so a
    // read-out-loud double would be noise, not help.
    Glyph(id, contentDescription = null, modifier = modifier.size(16.dp), tint = TileInk.glyph(TilePalette.current))
}
