package com.valsalia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.ui.secret.SecureWindowWhile
import com.valsalia.core.models.HomeNode

/**
 * The content type is the same string as the item key, so each node gets its own type and its
 * composition is reused only for that same node.
 */
fun nodeContentType(it: HomeNode): String = "node:${it.id}"

/**
 * Lazy list keys must be unique, so two nodes with the same id would collide here.
 */
fun nodeItemKey(it: HomeNode): String = "node:${it.id}"

@Composable
private fun addNodeSection(keyText: MutableState<String>, nameText: MutableState<String>) {
    // Keep the window secure while a node string is entered.
    SecureWindowWhile(keyText.value.isNotEmpty())
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Capitalization and autocorrect are off so the node string stays exactly as typed or
        // pasted.
        OutlinedTextField(
            value = keyText.value,
            onValueChange = { keyText.value = it },
            modifier = Modifier.fillMaxWidth().testTag("home-add-string"),
            placeholder = { Text("Node string") },
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                ),
            singleLine = true,
        )
        OutlinedTextField(
            value = nameText.value,
            onValueChange = { nameText.value = it },
            modifier = Modifier.fillMaxWidth().testTag("home-add-name"),
            placeholder = { Text("Name") },
            singleLine = true,
        )
    }
}

private fun onScanClicked(showScan: MutableState<Boolean>) {
    showScan.value = true
}

@Composable
private fun LazyItemScope.scanCodeItem(showScan: MutableState<Boolean>) {
    WayIn(
        icon = R.drawable.ic_ms_qr_code_scanner,
        title = "Scan a code",
        testTag = "home-scan",
        onClick = { onScanClicked(showScan) },
    )
}

private fun pasteClicked(
    keyText: MutableState<String>,
    nameText: MutableState<String>,
    showAdd: MutableState<Boolean>,
) {
    // Fields are emptied before the form opens, so an earlier entry never shows, and the secure
    // window stays off until a key is typed.
    keyText.value = ""
    nameText.value = ""
    showAdd.value = true
}

@Composable
private fun LazyItemScope.pasteItem(
    keyText: MutableState<String>,
    nameText: MutableState<String>,
    showAdd: MutableState<Boolean>,
) {
    WayIn(
        icon = R.drawable.ic_ms_playlist_add,
        title = "Paste a string",
        testTag = "home-paste",
        onClick = { pasteClicked(keyText, nameText, showAdd) },
    )
}

@Composable
private fun LazyItemScope.deviceKeyItem(deviceKey: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionHeader("This device's key")
        // Selectable so the key can be copied and passed to the node's owner.
        SelectionContainer {
            Text(
                deviceKey,
                modifier = Modifier.testTag("home-device-key"),
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
            )
        }
        Footnote("The node's owner approves the device by this key.")
    }
}

private fun clearClicked(
    showAdd: MutableState<Boolean>,
    keyText: MutableState<String>,
    nameText: MutableState<String>,
) {
    // Emptying the key also ends the secure window, since it is held only while the key is
    // non-empty.
    showAdd.value = false
    keyText.value = ""
    nameText.value = ""
}

@Composable
private fun LazyItemScope.messageItem(message: String) {
    Text(
        message,
        modifier = Modifier.testTag("home-message"),
        color = MaterialTheme.colorScheme.error,
        fontSize = 14.sp,
    )
}

@Composable
private fun LazyItemScope.diagnosticsItem(model: HomeNodesModel) {
    Diagnostics(model)
}
