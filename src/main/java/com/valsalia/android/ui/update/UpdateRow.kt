package com.valsalia.android.ui.update

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.update.ApkInstaller
import com.valsalia.core.logic.AndroidUpdateCheck
import kotlin.math.floor

/**
 * Shown only while the download fraction is unknown; a known fraction such as 0.5 reads
 * "downloading — 50%".
 */
const val TEXT_DOWNLOADING = "downloading\u2026"
const val TEXT_FAILED_DOWNLOAD = "the update did not download \u2014 tap to try again"
const val TEXT_FAILED_MISMATCH = "the download does not match this release \u2014 tap to try again"
/**
 * Used when the install is not silent or still needs the user's confirmation.
 */
const val TEXT_INSTALLING = "Android asks to replace this app"
/**
 * Used only when the install is silent and needs no confirmation.
 */
const val TEXT_INSTALLING_SILENT = "installing\u2026"
const val TEXT_NEEDS_PERMISSION = "allow installs from ValsaLia, then tap again"
const val TEXT_OFFERED = "tap to install \u2014 Android asks to replace this app"
/**
 * The silent wording leaves out the Android prompt, since none is expected.
 */
const val TEXT_OFFERED_SILENT = "tap to install"

/// A row that shows the pending update as a calm line, and is absent otherwise.
///
/// - Parameter onTap: Called when the row is tapped.
/// - Parameter silent: Whether a background install can be offered here. Defaults
///   to the installer's capability check; it picks the line's wording.
@Composable
fun UpdateRow(
    state: UpdateState,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    silent: Boolean = ApkInstaller.silentCapable(),
) {
    // Nothing pending — no row at all.
    val offer = offerOf(state) ?: return
    // Both lookups return null only for UpdateState.None, so the two guards agree.
    val line = updateLine(state, silent) ?: return
    val label = updateLabel(offer)

    // The whole row is a single button whose spoken label replaces its children's text, so both
    // glyphs carry no description.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("update_row")
            .clickable(
                role = Role.Button,
                onClick = onTap,
            )
            .semantics { contentDescription = label }
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Glyph(
            id = R.drawable.ic_ms_arrow_circle_down_fill,
            contentDescription = null, // the row speaks the label
            modifier = Modifier.size(22.dp),
            tint = ZrPalette.current.accent,
        )

        Spacer(Modifier.width(12.dp))

        // Weight 1 takes the width left after the glyphs and spacers, which keeps the chevron at
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = updateTitle(offer),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }

        Spacer(Modifier.width(12.dp))

        // The chevron centres itself vertically, overriding the row's top alignment, while the
        // leading glyph stays level with the title.
        Glyph(
            id = R.drawable.ic_ms_chevron_right,
            contentDescription = null, // decorative
            modifier = Modifier.size(18.dp).align(Alignment.CenterVertically),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/// The row's headline — the version and build.
fun updateTitle(offer: AndroidUpdateCheck.Offer): String =
    "Update: ${offer.version} (${offer.build})"

/// The row's spoken label.
fun updateLabel(offer: AndroidUpdateCheck.Offer): String =
    "Update to ${offer.version} build ${offer.build}"

/// The row's second line for the given state, or null when nothing is pending.
fun updateLine(state: UpdateState, silent: Boolean): String? = when (state) {
    // Without an else branch, a new UpdateState fails to compile here until its line is chosen.
    UpdateState.None -> null
    is UpdateState.Offered -> if (silent) TEXT_OFFERED_SILENT else TEXT_OFFERED
    is UpdateState.NeedsPermission -> TEXT_NEEDS_PERMISSION
    is UpdateState.Downloading ->
        state.progress?.let { "downloading \u2014 ${percent(it)}%" } ?: TEXT_DOWNLOADING
    is UpdateState.Installing ->
        if (silent && !state.confirming) TEXT_INSTALLING_SILENT else TEXT_INSTALLING
    is UpdateState.Failed -> when (state.why) {
        // The when over FailReason is exhaustive, so a new reason needs its own text.
        FailReason.Download -> TEXT_FAILED_DOWNLOAD
        FailReason.Mismatch -> TEXT_FAILED_MISMATCH
    }
}

/// Whole percent of a clamped fraction; the small epsilon keeps float error from
/// rounding a full step down.
private fun percent(fraction: Float): Int =
    floor(fraction.coerceIn(0f, 1f) * 100f + 0.001f).toInt()

/// The offer carried by the state, or null when nothing is pending.
private fun offerOf(state: UpdateState): AndroidUpdateCheck.Offer? = when (state) {
    // None is the only state without an offer, and it hides the row.
    UpdateState.None -> null
    is UpdateState.Offered -> state.offer
    is UpdateState.NeedsPermission -> state.offer
    is UpdateState.Downloading -> state.offer
    is UpdateState.Installing -> state.offer
    is UpdateState.Failed -> state.offer
}
