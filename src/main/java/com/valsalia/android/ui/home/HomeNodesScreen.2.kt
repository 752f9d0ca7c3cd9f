package com.valsalia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.brand.OwnGlyphs
import com.valsalia.core.models.HomeOutcome

/** The last action's outcome: normal while waiting for approval, muted otherwise. */
@Composable
private fun OutcomeLine(outcome: HomeOutcome) {
    // Only an exact match with WaitingForApproval counts as waiting. Every other outcome gets the
    // muted style.
    val waiting = outcome == HomeOutcome.WaitingForApproval
    // Merging descendants makes icon and text read as one accessibility node. That is why both
    // icons pass a null content description: the text carries the meaning.
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.testTag("home-outcome"),
        verticalAlignment = Alignment.Top,
    ) {
        // Waiting stays informational (no error styling); everything else uses the
        // themed warning glyph in a muted on-surface variant color.
        if (waiting) {
            Icon(
                OwnGlyphs.personBadgeClock,
                null,
                Modifier.size(18.dp),
                MaterialTheme.colorScheme.onSurface,
            )
        } else {
            Glyph(
                R.drawable.ic_ms_warning,
                null,
                Modifier.size(18.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            outcome.text,
            color = if (waiting) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontSize = 14.sp,
        )
    }
}

/**
 * Error-colored notice that the home-node key was replaced. It keeps no state of its own, so it
 * stays visible until the caller stops showing it, typically after onSeen.
 */
@Composable
private fun KeyReplacedNotice(onSeen: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().testTag("home-key-replaced"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Top alignment keeps the glyph level with the first line when the long text wraps.
            Row(verticalAlignment = Alignment.Top) {
                Glyph(
                    R.drawable.ic_ms_warning,
                    null,
                    Modifier.size(18.dp),
                    MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "This device's key for home nodes was replaced: Android's keystore stopped " +
                        "opening the old one. Its owners will see this phone as a new device and " +
                        "approve it again; nodes added on this device must be added again, and " +
                        "locked nodes need their password again.",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontSize = 14.sp,
                )
            }
            // The only action is onSeen, passed straight to the button. Aligned to End so it sits
            // under the text's trailing edge.
            TextButton(onSeen, Modifier.align(Alignment.End).testTag("home-key-replaced-ok")) {
                Text("Got it", color = MaterialTheme.colorScheme.onErrorContainer)
            }
        }
    }
}
