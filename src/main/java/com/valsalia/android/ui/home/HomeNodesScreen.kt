package com.valsalia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.ui.AppViewModel
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText10(state: MutableState<String>): String = (state.value)

private fun readText13(state: MutableState<String>): String = (state.value)

private fun readText16(state: MutableState<String>): String = (state.value)

private fun readText19(state: MutableState<String>): String = (state.value)

private fun readText22(state: MutableState<String>): String = (state.value)

private fun readText25(state: MutableState<String>): String = (state.value)

internal fun hideFlagOne(state: MutableState<Boolean>) {
        writeFlag5(state, false)
    }

internal fun submitRaw(state: MutableState<Boolean>, state1: MutableState<String>, state2: MutableState<String>, state3: MutableState<Boolean>, raw: String) {
        // state3 is written last, after state1 holds raw and state2 has been cleared.
        writeFlag5(state, false)
        setFirstField(state1, raw)
        setSecondField(state2, "")
        writeFlag8(state3, true)
    }

/**
 * Same write as hideFlagOne: both only set the given flag to false.
 */
internal fun hideFlagTwo(state: MutableState<Boolean>) {
        writeFlag5(state, false)
    }

@Composable public fun BoxScope.homeNodesContent(model: AppViewModel, nodesModel: HomeNodesModel, instant: Instant, zone: ZoneId, locale: Locale, state: MutableState<Boolean>, state1: MutableState<String>, state2: MutableState<String>, state3: MutableState<Boolean>, state4: MutableState<Boolean>, state5: MutableState<Boolean>, state6: MutableState<String>, state7: MutableState<String>): Unit {
    Column(modifier = Modifier.fillMaxSize()) {
        // Keyed on model, so the same bound reference is reused across recompositions and is
        // rebuilt only when model changes.
        val onBack = remember(model) { model::onBackFromHomeNodes }
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .padding(start = 12.dp, top = 8.dp)
                .testTag("home-nodes-back"),
            content = { Text("Back") }
        )
        Text(
            text = "Home nodes",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("home-nodes-screen"),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            model.homeOutcome?.let { outcome ->
                item(key = "outcome") { OutcomeLine(outcome) }
            }
            if (nodesModel.keyReplaced) {
                item(key = "key-replaced") {
                    // Keyed on nodesModel, so the dismiss reference stays the same until a
                    // different nodesModel arrives.
                    val onDismiss = remember(nodesModel) { nodesModel::dismissKeyReplaced }
                    KeyReplacedNotice(onDismiss)
                }
            }
            // This tests nodes, not addedHere, so this intro can show together with the "Nothing
            // added here yet." line below.
            if (nodesModel.nodes.isEmpty()) {
                item(key = "intro") { Text("No home nodes yet.") }
            }
            val fromCentral = nodesModel.fromCentral
            if (fromCentral.isNotEmpty()) {
                item(key = "from-central") { Text("From central") }
                items(fromCentral, key = ::fromCentralKey) { node ->
                    fromCentralItemBlock(node, nodesModel, instant, zone, locale, state)
                }
                item(key = "from-central-footer") { Text("Managed centrally") }
            }
            // This header always shows, even when addedHere is empty.
            item(key = "added-here") { Text("Added here") }
            val addedHere = nodesModel.addedHere
            if (addedHere.isEmpty()) {
                item(key = "nothing-added") { Text("Nothing added here yet.") }
            }
            // Compose throws on a duplicate key within one lazy list, so fromCentralKey and
            // addedHereKey must never return each other's values or any of the fixed string keys
            // used here.
            items(addedHere, key = ::addedHereKey) { node ->
                addedHereItemBlock(node, nodesModel, instant, zone, locale, state, state1, state2, state3)
            }
            // The scan and paste entries always show, whatever the node lists hold.
            item(key = "scan") { scanItem(state4) }
            item(key = "paste") { pasteItem(state5, state6, state7) }
            nodesModel.devicePublicKey?.let { publicKey ->
                item(key = "device-key") { deviceKeyItem(publicKey) }
            }
            nodesModel.message?.let { message ->
                item(key = "message") { messageItem(message) }
            }
            // Same emptiness test as the intro, so exactly one of the intro and the diagnostics
            // entry appears.
            if (nodesModel.nodes.isNotEmpty()) {
                item(key = "diagnostics") { diagnosticsItem(nodesModel) }
            }
        }
    }
}
