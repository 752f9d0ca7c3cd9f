package com.valsalia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.core.logic.HomeNodeReading
import com.valsalia.core.models.HomeNode
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

@Composable
private fun ColumnScope.NodeCardContent(
    node: HomeNode,
    reading: HomeNodeReading,
    isAndroid: Boolean,
    now: Instant,
    zone: ZoneId,
    locale: Locale,
    onUnlock: () -> Unit,
    onRename: () -> Unit,
    onForget: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                node.name,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
            if (node.locked) {
                Spacer(Modifier.width(8.dp))
                // No content description, because the text beside it already says a password is
                // needed.
                Glyph(
                    id = R.drawable.ic_ms_lock_fill,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "needs a password",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Takes the leftover width so the verdict sits at the row's end however long the name
            // is.
            Spacer(Modifier.weight(1f))
            // The tag includes the node key so each card's verdict can be told apart.
            Verdict(reading, now, "home-node-verdict-" + HomeTags.key(node))
        }
        // Lets the user select and copy the node key.
        SelectionContainer {
            Text(
                node.nodePub,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Monospace
            )
        }
        // The same `now` feeds both the verdict and this line, so the two cannot disagree about
        // elapsed time.
        val status = HomeWords.statusLine(reading, now, zone, locale)
        Text(status, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The row is skipped when neither Unlock nor the Android actions would show, so no empty
        // padded row is drawn.
        if (node.locked || isAndroid) {
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                if (node.locked) {
                    Button(onUnlock, Modifier.testTag(HomeTags.unlock(node))) {
                        Text("Unlock")
                    }
                }
                // This weighted spacer keeps Rename and Forget at the trailing edge even when
                // Unlock is absent.
                Spacer(Modifier.weight(1f))
                if (isAndroid) {
                    TextButton(onRename, Modifier.testTag(HomeTags.rename(node))) { Text("Rename") }
                    TextButton(
                        onForget,
                        Modifier.testTag(HomeTags.forget(node)),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        ),
                    ) { Text("Forget") }
                }
            }
        }
    }
}
