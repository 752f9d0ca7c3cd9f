/*
 * Draws the access banner and supplies the time it is drawn against. AccessBanner asks
 * accessBannerFace for a face from the status and an instant, then lays out a glyph, title and
 * optional detail in a palette-tinted row. rememberAccessNow produces that instant from
 * tickingNow, at a period of ACCESS_TICK_MS. It does so only while the status is Active with an
 * expiry. It switches itself off once the status's effective state at that instant is no longer
 * Active.
 */
package com.valsalia.android.ui.access

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.tickingNow
import com.valsalia.core.models.AccessState
import com.valsalia.core.models.AccessStatus

import java.time.Instant

/** How often, in milliseconds, the access clock re-reads the time while it is counting. */
const val ACCESS_TICK_MS = 60_000L

/**
 * A soft colour wash in [ZrPalette.current]'s current colours so it re-skins with
 * the palette. Renders nothing at all when the status yields no banner face.
 */
@Composable
fun AccessBanner(
    status: AccessStatus,
    now: Instant,
    modifier: Modifier = Modifier,
) {
    // A null face ends composition here, so no row, tags or semantics node exist for that status.
    val face = accessBannerFace(status, now) ?: return

    val colors = ZrPalette.current
    val tone = accessTint(face.tone, colors)
    val shape = RoundedCornerShape(8.dp)

    // The background uses the tone at 10% alpha and the hairline border at 25%, while the glyph
    // gets the full tone. Merging descendants makes accessibility services read the title and
    // detail as one node.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(tone.copy(alpha = 0.10f), shape)
            .border(BorderStroke(0.5.dp, tone.copy(alpha = 0.25f)), shape)
            .semantics(mergeDescendants = true) {}
            .testTag(AccessTags.BANNER)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The glyph carries no content description, because the merged text already says what the
        // banner means.
        Glyph(
            id = when (face.glyph) {
                AccessGlyph.Clock -> R.drawable.ic_ms_schedule
                AccessGlyph.Hourglass -> R.drawable.ic_ms_hourglass_bottom_fill
                AccessGlyph.Pause -> R.drawable.ic_ms_pause_circle_fill
            },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tone,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = face.title,
                modifier = Modifier.testTag(AccessTags.TITLE),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // With no detail, no node tagged AccessTags.DETAIL is emitted, so tests can check that
            // it is absent.
            face.detail?.let { detail ->
                Text(
                    text = detail,
                    modifier = Modifier.testTag(AccessTags.DETAIL),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
fun rememberAccessNow(
    status: AccessStatus,
    clock: () -> Long = System::currentTimeMillis,
): Instant {
    // Keyed on status, so each new status re-decides whether to count. A status that is not
    // Active, or has no expiresAt, never starts the clock.
    val counting = remember(status) {
        mutableStateOf(status.state == AccessState.Active && status.expiresAt != null)
    }

    val nowEpochMs = tickingNow(
        active = counting.value,
        clock = clock,
        periodMs = ACCESS_TICK_MS,
    )

    val now = Instant.ofEpochMilli(nowEpochMs)
    // For example, an Active status whose effective state at the latest tick is no longer Active
    // sets this true. Counting then stays off until a different status arrives.
    val shouldStopTimer = status.effectiveState(now) != AccessState.Active

    // The flag is written inside an effect rather than during composition.
    LaunchedEffect(shouldStopTimer) {
        if (shouldStopTimer) {
            counting.value = false
        }
    }

    return now
}
