package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.dashboard.TileSpinner
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.theme.opacity

/**
 * One size governs the box width, the ring and the centre area, so changing it keeps them
 * concentric. The ring draws 6dp inside it because of its padding.
 */
private val DIAL = 220.dp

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
    // Colours are read here because TilePalette.current needs a composable context, and the Canvas
    // onDraw lambda runs in a DrawScope where it cannot be read.
    val c = TilePalette.current
    val track = c.track
    val accent = c.accent
    val cyan = c.cyan
    val purple = c.purple

    // The box is 24dp shorter than the dial, but both children use unbounded wrapContentHeight to
    // keep their full DIAL height. With TopCenter alignment, the bottom 24dp of the ring and
    // centre extend below the box's bounds. Following content therefore sits 24dp higher and can
    // overlap that strip.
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
                                dialReadySemantics(middle, this)
                            }
                            .testTag("speedtest-go"),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // "GO" always shows. "again" is added beneath it only when middle.again is
                        // true, at reduced opacity, inside the 104dp circle.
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
                        // Copying the value to a local lets the null check smart-cast it to a
                        // non-null String for Text.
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
                            // The spinner shares the fixed 56dp slot with the value, so the unit
                            // and evidence rows keep their position when the first sample arrives.
                            TileSpinner(size = 30.dp, stroke = 3.dp)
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
