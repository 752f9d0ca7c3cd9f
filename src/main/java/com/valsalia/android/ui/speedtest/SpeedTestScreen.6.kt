package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.core.logic.SpeedTestFacts

private val TILE_SHAPE = RoundedCornerShape(16.dp)

// Spoken description of a leg for accessibility services.
private fun Modifier.legContentDescription(title: String, leg: SpeedTestFacts.Leg): Modifier = semantics {
    contentDescription = SpeedTestWords.legSpoken(title, leg.value, leg.atLeast)
}

// Tile with the idle, download and upload ping columns.
@Composable
private fun PingTile(idle: SpeedTestFacts.Ping, down: SpeedTestFacts.Ping, up: SpeedTestFacts.Ping) {
    // Padding comes after background, so the 10dp/12dp inset sits inside the rounded fill;
    // swapping the order would leave the inset outside the coloured shape.
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Bottom alignment puts the 13sp unit on the same bottom line as the 15sp title.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start
        ) {
            // The weight makes the title take the leftover width, which pushes the "ms" unit to
            // the right edge.
            Text("Ping", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, )
            Text("ms", color = TilePalette.current.tertiary, fontSize = 13.sp)
        }
        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Call order sets the left-to-right order of the columns: idle, download, upload.
            PingColumn("Idle", TilePalette.current.yellow, idle, "speedtest-ping-idle")
            PingColumn("Download", TilePalette.current.cyan, down, "speedtest-ping-down")
            PingColumn("Upload", TilePalette.current.purple, up, "speedtest-ping-up")
        }
    }
}
