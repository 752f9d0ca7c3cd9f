/*
 * Draws the home-nodes screen in Jetpack Compose: a pull-to-refresh list of nodes from a
 * HomeNodesModel, plus a QR scanner, an add form, a password sheet, and rename and forget dialogs.
 * HomeNodesScreen owns all UI state as remembered MutableStates and passes them to
 * homeNodesContent and to the dialogs. Small helpers such as submitRaw, pasteClicked and
 * clearClicked write those states, and each write triggers a recomposition that shows or hides a
 * piece. Dialog states hold a node id rather than a node, so every composition looks the node up
 * again in the model's current list. User actions go into HomeNodesModel or AppViewModel
 * callbacks, and the model's fields then drive what the list shows.
 */
package com.valsalia.android.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.brand.OwnGlyphs
import com.valsalia.android.ui.qr.QrScannerScreen
import com.valsalia.android.ui.secret.SecureWindowWhile
import com.valsalia.android.ui.theme.ZrSwitch
import com.valsalia.core.logic.HomeNodeReading
import com.valsalia.core.models.HomeNode
import com.valsalia.core.models.HomeOutcome
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Returns the flag's current value. A read during composition subscribes that composition to later
 * writes of the same state.
 */
private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

/**
 * A plain write to the given state. Both hideScanner and hideFlagTwo call it, so it sets whatever
 * flag it is handed, not only the scanner's.
 */
private fun writeScanFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun writeAddFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the text state's current value unchanged, the same way the neighbouring read helpers do.
 */
private fun readText10(state: MutableState<String>): String = (state.value)

private fun readText13(state: MutableState<String>): String = (state.value)

private fun readText16(state: MutableState<String>): String = (state.value)

private fun readText19(state: MutableState<String>): String = (state.value)

private fun readText22(state: MutableState<String>): String = (state.value)

private fun readText25(state: MutableState<String>): String = (state.value)

/**
 * Closing the scanner only flips the flag. The next composition of HomeNodesScreen then skips the
 * scanner branch and draws the list again.
 */
internal fun hideScanner(state: MutableState<Boolean>) {
        writeScanFlag(state, false)
    }

internal fun submitRaw(showScan: MutableState<Boolean>, keyText: MutableState<String>, nameText: MutableState<String>, showAdd: MutableState<Boolean>, raw: String) {
        // showAdd is written last, after keyText holds raw and nameText has been cleared.
        writeScanFlag(showScan, false)
        // For example, scanning "abc" leaves showScan false, keyText "abc" and nameText "", with
        // showAdd true, so the add form opens prefilled with the scanned string and a blank name.
        keyText.value = raw
        nameText.value = ""
        writeAddFlag(showAdd, true)
    }

/**
 * Same write as hideScanner: both only set the given flag to false.
 */
internal fun hideFlagTwo(state: MutableState<Boolean>) {
        writeScanFlag(state, false)
    }

/**
 * The home-nodes screen: [homeNodesContent] under pull to refresh, with the scanner, the add form,
 * the password sheet and the rename and forget dialogs it opens. Their states live here; the
 * dialogs hold a node's id and find the node again on each composition, so a node a refresh took
 * away closes its dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeNodesScreen(viewModel: AppViewModel) {
    // Registered before any early return, so back reaches onBackFromHomeNodes even when no model
    // is present yet.
    BackHandler(onBack = viewModel::onBackFromHomeNodes)
    // Returns before any remember call, so nothing is drawn and no UI state exists until homeNodes
    // is non-null.
    val nodesModel = viewModel.homeNodes ?: return
    // Id of the node whose password sheet is open; null means no sheet. The rename and forget
    // states below follow the same pattern.
    val unlocking = remember { mutableStateOf<String?>(null) }
    // Draft text of the rename field. It lives here rather than inside RenameNodeDialog, so it
    // outlasts the dialog's composition.
    val renamed = remember { mutableStateOf("") }
    val renaming = remember { mutableStateOf<String?>(null) }
    val forgetting = remember { mutableStateOf<String?>(null) }
    val showScan = remember { mutableStateOf(false) }
    // Drafts for the add form. They are shared by the scanner path, the paste path and
    // AddNodeDialog, which all write them.
    val keyText = remember { mutableStateOf("") }
    val nameText = remember { mutableStateOf("") }
    val showAdd = remember { mutableStateOf(false) }

    // The scanner replaces the screen; a scanned string opens the add form with it.
    if (showScan.value) {
        // Registered after the screen's handler, so while the scanner is open back closes it.
        BackHandler { hideScanner(showScan) }
        // The scanned string goes straight to submitRaw, which closes the scanner and opens the
        // add form in one step.
        QrScannerScreen(
            onCode = { submitRaw(showScan, keyText, nameText, showAdd, it) },
            onCancel = { hideScanner(showScan) },
        )
        // Skips the list and every dialog while the scanner is shown, so the scanner is the only
        // thing on screen.
        return
    }
    PullToRefreshBox(
        isRefreshing = nodesModel.refreshing,
        onRefresh = nodesModel::onRefresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        // The clock, zone and locale are read on each composition of this content, so relative
        // times shown in the rows change only when the list recomposes.
        homeNodesContent(
            viewModel, nodesModel, Instant.now(), ZoneId.systemDefault(), Locale.getDefault(),
            unlocking, renamed, renaming, forgetting, showScan, keyText, nameText, showAdd,
        )
    }
    // The dismiss action closes the form and also empties both drafts, so the next opening starts
    // from whatever submitRaw or pasteClicked writes.
    if (showAdd.value) {
        AddNodeDialog(nodesModel, keyText, nameText) { clearClicked(showAdd, keyText, nameText) }
    }
    // The lookup runs on every composition. If a refresh drops the node, no sheet is drawn, but
    // the id stays in unlocking, so the sheet comes back if a node with that id returns.
    nodesModel.nodes.firstOrNull { it.id == unlocking.value }?.let { node ->
        HomeNodePasswordSheet(
            nodeName = node.name,
            onSubmit = { password, done -> unlockNode(nodesModel, node, unlocking, password, done) },
            onDismiss = { cancelUnlock(unlocking) },
        )
    }
    // Same id lookup as the password sheet. A rename or forget target that is no longer in nodes
    // simply draws no dialog.
    nodesModel.nodes.firstOrNull { it.id == renaming.value }?.let { RenameNodeDialog(nodesModel, it, renamed, renaming) }
    nodesModel.nodes.firstOrNull { it.id == forgetting.value }?.let { ForgetNodeDialog(nodesModel, it, forgetting) }
}

/**
 * Builds the scrolling list in a fixed order: outcome, key-replaced notice, empty intro, the
 * central section, the added-here section, the scan and paste entries, the device key, the message
 * and diagnostics. Each optional item appears only when its model field is set. Every item has a
 * stable key, so Compose can keep item state across refreshes.
 */
@Composable public fun BoxScope.homeNodesContent(model: AppViewModel, nodesModel: HomeNodesModel, instant: Instant, zone: ZoneId, locale: Locale, unlocking: MutableState<String?>, renamed: MutableState<String>, renaming: MutableState<String?>, forgetting: MutableState<String?>, showScan: MutableState<Boolean>, keyText: MutableState<String>, nameText: MutableState<String>, showAdd: MutableState<Boolean>): Unit {
    Column(modifier = Modifier.fillMaxSize()) {
        // remember(model) keeps one callback reference per AppViewModel, so the button sees the
        // same onClick across recompositions.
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
            // Shown only while the view model holds an outcome, so the list starts directly with
            // the notice or nodes otherwise.
            model.homeOutcome?.let { outcome ->
                item(key = "outcome") { OutcomeLine(outcome) }
            }
            if (nodesModel.keyReplaced) {
                item(key = "key-replaced") {
                    // Remembered per model so the notice's button keeps a stable callback. Whether
                    // tapping it clears keyReplaced depends on the model.
                    val onDismiss = remember(nodesModel) { nodesModel::onKeyReplacementSeen }
                    KeyReplacedNotice(onDismiss)
                }
            }
            // Checks all nodes, not either section, so the intro disappears as soon as any node
            // exists in either list.
            if (nodesModel.nodes.isEmpty()) {
                item(key = "intro") { Text("No home nodes yet.") }
            }
            val fromCentral = nodesModel.fromCentral
            // The heading, rows and footer of the central section are all omitted together when
            // the list is empty.
            if (fromCentral.isNotEmpty()) {
                item(key = "from-central") { Text("From central") }
                // Built once per composition of the list content and then invoked for each index
                // by the lambda below.
                val fromCentralItem = NodeItem(fromCentral, nodesModel, instant, zone, locale, unlocking)
                // Key and content type both come from the node id. Because each node has its own
                // content type, Compose reuses an item's composition only for the same node.
                items(fromCentral.size, key = { nodeItemKey(fromCentral[it]) }, contentType = { nodeContentType(fromCentral[it]) }) {
                    fromCentralItem(this, it)
                }
                item(key = "from-central-footer") { Text("Managed centrally") }
            }
            // Unlike the central heading, this heading always shows, with a placeholder line when
            // the section is empty.
            item(key = "added-here") { Text("Added here") }
            val addedHere = nodesModel.addedHere
            if (addedHere.isEmpty()) {
                item(key = "nothing-added") { Text("Nothing added here yet.") }
            }
            // Compose throws on a duplicate key within one lazy list, so nodeItemKey must never
            // give two nodes one key or any of the fixed string keys used here.
            val addedHereItem = EditableNodeItem(addedHere, nodesModel, instant, zone, locale, unlocking, renamed, renaming, forgetting)
            // Rows here get EditableNodeItem, which also receives the rename and forget states,
            // while central rows get only the unlock state.
            items(addedHere.size, key = { nodeItemKey(addedHere[it]) }, contentType = { nodeContentType(addedHere[it]) }) {
                addedHereItem(this, it)
            }
            // Both entries always show, so a node can be added even when the list is empty.
            item(key = "scan") { scanCodeItem(showScan) }
            item(key = "paste") { pasteItem(keyText, nameText, showAdd) }
            // The key section appears only when the model has a device public key to show.
            nodesModel.devicePublicKey?.let { publicKey ->
                item(key = "device-key") { deviceKeyItem(publicKey) }
            }
            nodesModel.message?.let { message ->
                item(key = "message") { messageItem(message) }
            }
            // Diagnostics appear only once at least one node exists, whether central or added
            // here.
            if (nodesModel.nodes.isNotEmpty()) {
                item(key = "diagnostics") { diagnosticsItem(nodesModel) }
            }
        }
    }
}

/** The last action's outcome: normal while waiting for approval, muted otherwise. */
@Composable
private fun OutcomeLine(outcome: HomeOutcome) {
    // Only WaitingForApproval counts as waiting; every other outcome takes the muted branch below.
    val waiting = outcome == HomeOutcome.WaitingForApproval
    // Merging descendants makes accessibility services read the icon and the text as one element.
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.testTag("home-outcome"),
        verticalAlignment = Alignment.Top,
    ) {
        // Waiting stays informational (no error styling); everything else uses the
        // themed warning glyph in a muted on-surface variant color.
        if (waiting) {
            Icon(
                OwnGlyphs.PersonBadgeClock,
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
 * Error-coloured card shown while the model reports the device key as replaced. "Got it" only
 * calls onSeen; the card stays until the caller's condition turns false.
 */
@Composable
private fun KeyReplacedNotice(onSeen: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().testTag("home-key-replaced"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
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
            // Aligned to the end of the column, so the button sits under the right edge of the
            // text.
            TextButton(onSeen, Modifier.align(Alignment.End).testTag("home-key-replaced-ok")) {
                Text("Got it", color = MaterialTheme.colorScheme.onErrorContainer)
            }
        }
    }
}

/** A section label, marked as a heading for accessibility. */
@Composable
internal fun SectionHeader(text: String) {
    // The heading semantics let screen readers jump between sections such as Diagnostics and the
    // device key.
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp).semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The small explainer text under a section. */
@Composable
internal fun Footnote(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

/** A glyph + label row in the primary color. */
@Composable
private fun WayIn(icon: Int, text: String, tag: String, onClick: () -> Unit) {
    // clickable comes before padding, so the touch target and ripple cover the 10dp padding as
    // well as the glyph and label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(icon, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(
            text = text,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
        )
    }
}

/**
 * One home card for a node: [NodeCardContent] on a surface card. A locked node's whole card is
 * the unlock affordance; an unlocked one's is inert. `editable` is whether a row may be renamed
 * or forgotten at all; it shows Rename and Forget. [reading] is null for a node never asked.
 */
@Composable
internal fun NodeCard(
    node: HomeNode,
    reading: HomeNodeReading?,
    editable: Boolean,
    now: Instant,
    zone: ZoneId,
    locale: Locale,
    onUnlock: () -> Unit,
    onRename: () -> Unit,
    onForget: () -> Unit,
) {
    // Only a locked card is clickable, so an unlocked card ignores taps and shows no ripple; the
    // buttons inside keep their own click handling.
    Card(
        Modifier
            .fillMaxWidth()
            .testTag(HomeTags.screenRow(node))
            .clickable(enabled = node.locked, onClick = onUnlock),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        NodeCardContent(node, reading, editable, now, zone, locale, onUnlock, onRename, onForget)
    }
}

/**
 * Lays out a card's content in three parts: a title row, the node's public key, and the status
 * line, followed by an optional action row. `editable` controls only whether Rename and Forget
 * appear.
 */
@Composable
private fun ColumnScope.NodeCardContent(
    node: HomeNode,
    reading: HomeNodeReading?,
    editable: Boolean,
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
            // The lock glyph and "needs a password" appear only for a locked node, between the
            // name and the verdict.
            if (node.locked) {
                Spacer(Modifier.width(8.dp))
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
            // The weighted spacer takes all free width, which pushes the verdict to the row's end
            // however long the name is.
            Spacer(Modifier.weight(1f))
            Verdict(reading, now, "home-node-verdict-" + HomeTags.key(node))
        }
        // The public key sits in a selection container so the user can copy it.
        SelectionContainer {
            Text(
                node.nodePub,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Monospace
            )
        }
        // HomeWords builds the line from the reading, the clock, the zone and the locale. The
        // reading is passed through even when it is null.
        val status = HomeWords.statusLine(reading, now, zone, locale)
        Text(status, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The row is skipped when neither Unlock nor Rename and Forget would show, so no empty
        // padded row is drawn.
        if (node.locked || editable) {
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                if (node.locked) {
                    Button(onUnlock, Modifier.testTag(HomeTags.unlock(node))) {
                        Text("Unlock")
                    }
                }
                // The spacer keeps Rename and Forget at the right end even when no Unlock button
                // precedes them.
                Spacer(Modifier.weight(1f))
                if (editable) {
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

/**
 * Two relay switches with an explanation. Each switch shows a model flag and reports changes
 * through the model's matching callback; the model decides when a change applies.
 */
@Composable
private fun Diagnostics(model: HomeNodesModel) {
    Column(
        // The whole section is merged into one semantics node.
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("home-diagnostics"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SectionHeader("Diagnostics")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label takes the remaining width, so the switch stays at the row's end.
            Text("Always through the relay", fontSize = 16.sp, modifier = Modifier.weight(1f))
            ZrSwitch(model.relayOnly, model::onRelayOnlyChanged,
                Modifier.testTag("home-relay-only"))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Test: fallback relay port (3478)", fontSize = 16.sp, modifier = Modifier.weight(1f))
            ZrSwitch(model.tryRelayPort3478, model::onTryRelayPort3478Changed,
                Modifier.testTag("home-relay-port-3478"))
        }
        Footnote(
            "Connections to a home node go through the relay even when a direct path could be punched.\n\n" +
                "This is how the relay path itself is exercised: on an ordinary network it never runs, and the first to see it broken would be whoever's direct path did not open.\n\n" +
                "Slower than the direct path, and takes effect on the next connection. Only for nodes found by their note: a node with a fixed address has no fork — it is always dialled directly. The node learns of this honestly, by a separate request — this device's NAT kind is not forged.\n\n" +
                "\"Fallback port\" is a temporary test lever: if the relay is silent on the port from the note, the same attempt is repeated on port 3478 of the same address, and the log says which one answered. That substitutes a port the note never named; the lever goes away once the node starts naming fallback ports itself.",
        )
    }
}

/**
 * Gives each node its own content type, the same string as its key, so compositions are not shared
 * between different nodes.
 */
fun nodeContentType(it: HomeNode): String = "node:${it.id}"

/**
 * The "node:" prefix keeps node keys apart from the fixed keys such as "outcome" or "scan". Two
 * nodes with the same id, even in different sections, would still collide.
 */
fun nodeItemKey(it: HomeNode): String = "node:${it.id}"

/**
 * The two add-form fields. Each keystroke writes the shared drafts directly, so AddNodeDialog
 * reads the latest text when Connect is pressed.
 */
@Composable
private fun addNodeSection(keyText: MutableState<String>, nameText: MutableState<String>) {
    // Keep the window secure while a node string is entered.
    SecureWindowWhile(keyText.value.isNotEmpty())
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no capitalisation, no autocorrect and a URI keyboard, the string is entered exactly
        // as typed.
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

/**
 * Setting the flag makes the next composition of HomeNodesScreen return the scanner instead of the
 * list.
 */
private fun onScanClicked(showScan: MutableState<Boolean>) {
    showScan.value = true
}

@Composable
private fun LazyItemScope.scanCodeItem(showScan: MutableState<Boolean>) {
    WayIn(
        icon = R.drawable.ic_ms_qr_code_scanner,
        text = "Scan a code",
        tag = "home-scan",
        onClick = { onScanClicked(showScan) },
    )
}

/**
 * Opens the add form with both drafts empty, unlike submitRaw, which prefills the key with the
 * scanned string.
 */
private fun pasteClicked(
    keyText: MutableState<String>,
    nameText: MutableState<String>,
    showAdd: MutableState<Boolean>,
) {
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
        text = "Paste a string",
        tag = "home-paste",
        onClick = { pasteClicked(keyText, nameText, showAdd) },
    )
}

/**
 * Shows this device's public key, selectable for copying, under its own heading.
 */
@Composable
private fun LazyItemScope.deviceKeyItem(deviceKey: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionHeader("This device's key")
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

/**
 * Closes the form and empties both drafts. Once keyText is empty, addNodeSection no longer asks
 * for a secure window if it is still composed.
 */
private fun clearClicked(
    showAdd: MutableState<Boolean>,
    keyText: MutableState<String>,
    nameText: MutableState<String>,
) {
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

/**
 * Wraps Diagnostics so it can be used as a lazy-list item body.
 */
@Composable
private fun LazyItemScope.diagnosticsItem(model: HomeNodesModel) {
    Diagnostics(model)
}

// MARK: - Add node

@Composable
private fun AddNodeDialog(
    model: HomeNodesModel,
    keyState: MutableState<String>,
    nameState: MutableState<String>,
    onDismiss: () -> Unit,
) {
    // Delegated reads call keyState.value on each access, so the click handler below sees the text
    // current at the time of the click.
    val keyDraft by keyState
    val nameDraft by nameState

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(HomeWords.ADD_TITLE) },
        // The node string and its name, on a window kept secure while a string is entered.
        text = { addNodeSection(keyState, nameState) },
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("home-add-confirm"),
                onClick = {
                    // A blank name falls back to "Home node"; the dialog closes before the add starts.
                    val key = keyDraft
                    val name = nameDraft.ifEmpty { "Home node" }
                    onDismiss()
                    model.onAdd(key, name)
                },
            ) { Text(HomeWords.CONNECT) }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.testTag("home-add-cancel"),
                onClick = onDismiss,
            ) { Text(HomeWords.CANCEL) }
        },
    )
}

// MARK: - Unlock

/** Opens [node] with the typed password; a successful unlock closes the prompt. */
private fun unlockNode(
    model: HomeNodesModel,
    node: HomeNode,
    unlockingState: MutableState<String?>,
    password: ByteArray,
    done: (Boolean, String?) -> Unit,
) {
    model.onUnlock(node, password) { outcome ->
        if (outcome.opened) {
            // Only a successful open clears the id and closes the sheet. On failure the sheet
            // stays up for another try.
            unlockingState.value = null
        }
        // Reports to the sheet either way. For example, a wrong password passes false together
        // with whatever text the model gave as said.
        done(outcome.opened, outcome.said)
    }
}

/**
 * Dismissing the sheet only drops the id; the model is not told.
 */
private fun cancelUnlock(unlockingState: MutableState<String?>) {
    unlockingState.value = null
}

// MARK: - Rename

@Composable
private fun RenameNodeDialog(
    model: HomeNodesModel,
    node: HomeNode,
    draftState: MutableState<String>,
    renamingState: MutableState<String?>,
) {
    // Delegates that read and write the shared states. Setting state to null is what closes this
    // dialog on the next composition.
    var draft by draftState
    var state by renamingState

    AlertDialog(
        onDismissRequest = { state = null },
        title = { Text(HomeWords.RENAME) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current name is shown above the field so the user sees what is being
                // replaced.
                Text(node.name)
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth().testTag("home-rename-field"),
                    placeholder = { Text(HomeWords.DEFAULT_NAME) },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("home-rename-save"),
                onClick = {
                    model.onRename(node = node, to = draft)
                    state = null
                },
            ) { Text(HomeWords.SAVE) }
        },
        dismissButton = {
            TextButton(onClick = { state = null }) { Text(HomeWords.CANCEL) }
        },
    )
}

// MARK: - Forget

@Composable
private fun ForgetNodeDialog(
    model: HomeNodesModel,
    node: HomeNode,
    forgettingState: MutableState<String?>,
) {
    // Confirming calls onForget and then clears the id. Cancel or outside dismissal only clears
    // the id, so the model is never told.
    var state by forgettingState

    AlertDialog(
        onDismissRequest = { state = null },
        title = { Text(HomeWords.FORGET_TITLE) },
        text = { Text(HomeWords.forgetMessage(node.name)) },
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("home-forget-confirm"),
                onClick = {
                    model.onForget(node)
                    state = null
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            ) { Text(HomeWords.FORGET) }
        },
        dismissButton = {
            TextButton(onClick = { state = null }) { Text(HomeWords.CANCEL) }
        },
    )
}
