/*
 * Shows one bundled legal document as a scrolling column under a back button. It reads the
 * Markdown once per document and renders it through LegalMarkdownBody, or a fixed notice when read
 * returns null.
 */
package com.valsalia.android.ui.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.screenGround

private const val MISSING_TEXT =
    "This document is not included in this build."

/**
 * Scrollable from the top and clear of the floating bar, so no legal text is
 * ever unreachable.
 */
@Composable
fun LegalDocumentScreen(
    document: LegalDocument,
    onBack: () -> Unit,
) {
    val assets = LocalContext.current.assets
    // Keyed on both document and assets, so recomposition reuses the text and a new document
    // triggers a fresh read.
    val text = remember(document, assets) { document.read(assets) }

    // Padding comes after verticalScroll, so it scrolls with the content, and the bottom clearance
    // lets the last line scroll above the floating bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenGround(ZrPalette.current.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .then(Modifier.padding(bottom = floatingBarClearance())),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back action does nothing itself and leaves navigation to the caller.
        TextButton(
            onClick = onBack,
            modifier = Modifier.testTag("legal-back"),
        ) { Text("Back") }

        Spacer(Modifier.height(12.dp))

        // Null here means read caught an IOException, such as an asset missing from this build.
        if (text != null) {
            LegalMarkdownBody(text)
        } else {
            Text(
                text = MISSING_TEXT,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
