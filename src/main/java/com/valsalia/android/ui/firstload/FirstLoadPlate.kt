/*
 * Draws the full-screen first-load view for a FirstLoad.State as a centered column that shows
 * either a failure notice with a retry button or a progress view. The caller decides when loading
 * has failed, and this view only reads that state. The retry button does no work itself: it hands
 * the tap to onRetry, and the view changes only when the caller passes a new state. The button
 * carries the FirstLoadTags.RETRY tag so tests can find it.
 */
package com.valsalia.android.ui.firstload

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.opacity

/**
 * The first-load plate. While loading, a calm "Setting up" progress view; once loading
 * fails, a simple "Can't reach ValsaLia" plus a manual retry.
 */
@Composable
fun FirstLoadPlate(
    state: FirstLoad.State,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column fills the screen and centers on both axes, so the short content sits in the
    // middle with 24 dp kept clear of every edge.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only Unreachable gets the failure view. Loading and Ready both fall to the else branch
        // and show the progress view.
        if (state == FirstLoad.State.Unreachable) {
            // The glyph is sized to 40 dp and tinted with the same onSurfaceVariant as the hint
            // text below it, so the failure view stays muted.
            Glyph(
                R.drawable.ic_ms_signal_disconnected,
                null,
                Modifier.size(40.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Spacing here is 8 dp between glyph, title and hint, then 16 dp before the button.
            Spacer(Modifier.height(8.dp))
            Text("Can't reach ValsaLia", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "This network isn't answering yet. Check the connection, then ask again.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // The retry button is tinted with the palette accent: a faint fill and a
            // half-opaque border.
            val accent = ZrPalette.current.accent
            OutlinedButton(
                onClick = onRetry,
                modifier = Modifier.testTag(FirstLoadTags.RETRY),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = accent.opacity(0.07f),
                    contentColor = accent,
                ),
                border = BorderStroke(1.dp, accent.opacity(0.50f)),
            ) { Text("Try again") }
        } else {
            // A calm "Setting up" while loading; the progress ring wears the secondary color.
            CircularProgressIndicator(color = ZrPalette.current.secondary)
            // The loading view reverses the gaps: 16 dp between ring and title, then 8 dp before
            // the hint.
            Spacer(Modifier.height(16.dp))
            Text("Setting up", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Getting your servers and your account.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
