/*
 * Shows the bundled privacy notice in one of two layouts chosen by a flag, both fed by a single
 * asset read. ConsentScreen reads the Markdown text once per AssetManager, then hands it (or null
 * when unreadable) to either the gate layout, whose pinned button calls onAccept, or the reference
 * layout, whose Done button calls the same callback. When the text is null, both layouts show a
 * fixed message instead, and the gate uses the app name as its heading. Both buttons carry the
 * same test tag, so tests find the action the same way in either mode.
 */
package com.valsalia.android.ui.consent

import android.content.res.AssetManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.brand.Brand
import com.valsalia.android.ui.brand.markInColour
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.legal.LegalMarkdownBody
import com.valsalia.android.ui.legal.legalTitle
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.screenGround
import java.io.IOException

/**
 * The privacy notice gate and its read-only reference view.
 *
 * `privacy-notice.md` is read from the APK assets and rendered as Markdown. The gate view shows it
 * full-screen with an action to acknowledge it; the read-only view shows the same asset as a plain
 * reference body rendered by [ReferenceNotice].
 */
@Composable
fun ConsentScreen(
    onAccept: () -> Unit,
    readOnly: Boolean,
) {
    val context = LocalContext.current
    // Keyed on context.assets, so the file is read on first composition and again only if the
    // AssetManager instance changes; the read runs synchronously on the composing thread.
    val notice =
        remember(context.assets) {
            readPrivacyNotice(context.assets)
        }
    val background = ZrPalette.current.background
    Box(modifier = Modifier.fillMaxSize().screenGround(background)) {
        // The reference view has no separate close callback, so onAccept doubles as its close
        // action.
        if (readOnly) ReferenceNotice(notice, onClose = onAccept) else GateNotice(notice, onAccept)
    }
}

/**
 * The gate view: the scrolling notice under the mark and title, with a full-width action pinned
 * below it.
 */
@Composable
private fun GateNotice(
    notice: String?,
    onAccept: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the scrolling column all the height left after the action box, which
        // keeps the button on screen below it; padding follows verticalScroll, so the padding
        // scrolls with the content.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        ) {
            if (notice != null) {
                // When legalTitle yields null for this text, the heading falls back to APP_NAME.
                NoticeHeader(legalTitle(notice) ?: APP_NAME)
                Spacer(Modifier.height(16.dp))
                LegalMarkdownBody(notice, false)
            } else {
                NoticeHeader(APP_NAME)
                Spacer(Modifier.height(16.dp))
                MissingNotice()
            }
        }
        // The action box sits outside the scrolling column with its own surface background, so it
        // stays in place however far the notice is scrolled.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 24.dp, vertical = 8.dp),
        ) {
            Button(
                onClick = onAccept,
                modifier = Modifier.fillMaxWidth().testTag("consent-action"),
            ) { Text("Acknowledge") }
        }
    }
}

/** The brand mark beside the notice title. */
@Composable
private fun NoticeHeader(name: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(
            imageVector = Brand.markInColour(ZrPalette.current),
            contentDescription = null,
            modifier = Modifier.size(28.dp).testTag("consent-mark"),
        )
        Text(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    }
}

/** The read-only reference view, with a single action that calls [onClose]. */
@Composable
private fun ReferenceNotice(
    notice: String?,
    onClose: () -> Unit,
) {
    // Unlike the gate, the Done button here is inside the scrolling column, so it appears only
    // after the whole notice.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .padding(bottom = floatingBarClearance()),
    ) {
        Text("Privacy", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(16.dp))
        if (notice != null) LegalMarkdownBody(notice) else MissingNotice()
        Spacer(Modifier.height(24.dp))
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth().testTag("consent-action")) { Text("Done") }
    }
}

@Composable
private fun MissingNotice() {
    Text(
        MISSING_NOTICE_TEXT,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Reads the shipped notice from assets, null when it cannot be opened or read. */
private fun readPrivacyNotice(assets: AssetManager): String? =
    try {
        // use closes the reader and the underlying asset stream whether readText succeeds or
        // throws. A missing asset surfaces as an IOException from open and becomes null, while
        // other exception types still propagate.
        assets.open(PRIVACY_NOTICE_ASSET).bufferedReader().use { it.readText() }
    } catch (_: IOException) {
        null
    }

private const val PRIVACY_NOTICE_ASSET = "privacy-notice.md"
private const val APP_NAME = "ValsaLia"
/**
 * MissingNotice shows this text in both views when readPrivacyNotice returns null.
 */
private const val MISSING_NOTICE_TEXT = "The privacy notice is not included in this build."
