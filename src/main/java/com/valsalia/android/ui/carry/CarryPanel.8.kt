package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.core.logic.NodeCarryCard
import com.valsalia.core.logic.NodeCarryVerdict
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.Server

/**
 * Every name column gets this same fixed width, so long titles wrap or ellipsize instead of
 * widening the column.
 */
private val NAME_WIDTH = 88.dp

/**
 * The name column of a carry row: the server title, the verdict word in its tone colour with the
 * measured duration beside it when there is one, and the host label when there is one.
 */
@Composable
private fun NameColumn(row: NodeCarryRow, server: Server) {
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier.width(NAME_WIDTH),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Text(
            CarryPanelFacts.title(row, server),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The word is looked up once and feeds both its text and its tone, so the colour always
        // matches the word shown.
        val word = NodeCarryVerdict.word(row)
        // Bottom alignment keeps the smaller duration text level with the bottom of the word
        // rather than centred.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The tag is keyed by server ID, so each row's word can be found on its own.
            Text(
                word.rawValue,
                modifier = Modifier.testTag(CarryTags.rowWord(row.serverID)),
                color = toneColour(CarryPanelFacts.wordTone(word)),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            // With no measured duration, the verdict word stands alone.
            row.measuredMs?.let { ms ->
                // Tabular figures keep the duration from jittering as it updates.
                Text(
                    NodeCarryCard.duration(ms),
                    color = quiet,
                    fontSize = 11.sp,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                )
            }
        }
        // The host line is left out entirely when there is no host label.
        CarryPanelFacts.hostLabel(server)?.let { host ->
            Text(
                host,
                modifier = Modifier.testTag(CarryTags.rowHost(row.serverID)),
                color = quiet,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
