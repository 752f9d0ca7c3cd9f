/*
 * Renders the names-dead verdict as one tinted, rounded card. The title and body text come from
 * NamesWords, and the test tags come from NamesTags, so UI tests can find each piece by tag.
 */
package com.valsalia.android.ui.measure

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.theme.ZrPalette

/**
 * The verdict shown when the tunnel carries traffic but hostnames do not
 * resolve through it, which is why a site may not open.
 */
@Composable
fun NamesBanner(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first. Background comes before padding, so the orange tint
    // at 15% alpha fills the 16dp inset too. Merging descendants lets accessibility services read
    // the title and body as a single node.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ZrPalette.current.orange.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
            .semantics(mergeDescendants = true) {}
            .testTag(NamesTags.BANNER)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The title is set larger (17sp), semibold and in onSurface so it reads as the verdict.
        Text(
            text = NamesWords.TITLE,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.testTag(NamesTags.TITLE),
        )
        // The body is smaller (15sp) and in onSurfaceVariant, marking it as secondary advice.
        Text(
            text = NamesWords.BODY,
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag(NamesTags.BODY),
        )
    }
}
