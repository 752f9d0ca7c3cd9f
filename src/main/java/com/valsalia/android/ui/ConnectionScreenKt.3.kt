package com.valsalia.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.components.NodeCard
import com.valsalia.android.ui.home.HomeSessionNaming
import com.valsalia.core.models.Server

private val HERO_WORD_SIZE = 26.sp
private val HERO_TRACKING = (-0.4).sp

/// Text style for the hero clock: bold and centred, with tabular figures
/// (`fontFeatureSettings`) so every digit keeps the same width.
@Composable
private fun heroClockStyle(): TextStyle {
    // Starting from LocalTextStyle keeps inherited settings and overrides only the ones listed
    // below.
    val base = LocalTextStyle.current
    return base.copy(
        fontSize = HERO_WORD_SIZE,
        fontWeight = FontWeight.Bold,
        fontFeatureSettings = "tnum",
        letterSpacing = HERO_TRACKING,
        textAlign = TextAlign.Center,
    )
}

/** Card showing the home node or server in use (or a prompt to choose one); tapping it calls [onClick]. */
@Composable
private fun ServerRow(
    server: Server?,
    home: HomeSessionNaming.ShownHome?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Taps reach onClick only while enabled is true. UI tests find this card by the "server-row"
    // tag.
    NodeCard(
        false,
        false,
        Modifier
            .fillMaxWidth()
            .testTag("server-row"),
        Modifier.clickable(enabled = enabled, onClick = onClick),
    ) {
        // weight(1f) gives the text column the space left after the trailing "Change"/chevron row.
        Column(Modifier.weight(1f)) {
            Text("Server", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // Order matters: a home node wins over a server, so when both are non-null only the
            // home node is shown.
            when {
                home != null -> {
                    Text(HomeSessionNaming.title(home.name), color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Text("Home node", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                server != null -> {
                    Text(serverTitle(server), color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    // When cardCaption returns null, the second line is left out.
                    cardCaption(server)?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
                else -> Text("Choose a server", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // "Change" appears only once something is chosen; with nothing chosen the card already
            // reads "Choose a server". The chevron shows in every case.
            if (server != null || home != null) {
                Text("Change", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
            }
            Glyph(R.drawable.ic_ms_chevron_right, null, Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
        }
    }
}
