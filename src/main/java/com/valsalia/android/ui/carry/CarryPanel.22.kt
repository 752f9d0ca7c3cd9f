package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.ZrPalette

// Title line with an optional spinner, a body text and an optional retry button.
@Composable
private fun Note(
    title: String,
    text: String,
    busy: Boolean = false,
    retry: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                // The gap sits inside the busy branch, so the title starts flush left when no
                // spinner is shown.
                Spacer(Modifier.width(8.dp))
            }
            // The testTag strings here are how UI tests find these nodes, so renaming one breaks
            // those lookups.
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("carry-note-title"),
            )
        }
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            modifier = Modifier.testTag("carry-note-text"),
        )
        // A null retry means no button is shown at all.
        if (retry != null) {
            TextButton(onClick = retry, modifier = Modifier.testTag("carry-note-retry")) {
                Text("Retry")
            }
        }
    }
}

/**
 * These are getters rather than stored values because they read the ZrPalette composition local.
 * That means they work only inside composition and follow whichever palette is currently provided.
 */
private val GREEN: Color @Composable get() = ZrPalette.current.green
private val RED: Color @Composable get() = ZrPalette.current.red
private val YELLOW: Color @Composable get() = ZrPalette.current.yellow
private val ORANGE: Color @Composable get() = ZrPalette.current.orange
