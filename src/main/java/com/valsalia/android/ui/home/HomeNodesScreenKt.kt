/*
 * Renders the home-nodes screen from the view model's summary. It shows a pull-to-refresh list
 * with the current-location card, a pinned header, a text filter, one row per node, and a trailing
 * add card with a QR scan button. Remembered local flags and ids decide which overlay is open. The
 * QR scanner replaces the whole screen, while the add, unlock, rename and forget overlays are
 * composed after the list. Row callbacks store only a node id, and each overlay looks that id up
 * again in the current summary and closes itself if the node is gone. User actions go to callbacks
 * on the summary, and both back presses and a missing summary call onBackFromHomeNodes.
 */
package com.valsalia.android.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.qr.QrScannerScreen
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.screenGround
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * ExperimentalFoundationApi covers stickyHeader and ExperimentalMaterial3Api covers
 * PullToRefreshBox. The summary is read again on every recomposition, so refreshes replace the
 * nodes, error and refreshing flag shown here without any local copy.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun HomeNodesScreen(viewModel: AppViewModel) {
    // Back always returns to the dashboard.
    BackHandler(onBack = viewModel::onBackFromHomeNodes)

    val summary = viewModel.homeNodes
    // The early return keeps every later line from touching a null summary. LaunchedEffect(Unit)
    // runs the back call once while this branch stays in composition, not on every recomposition.
    if (summary == null) {
        // Nothing to show: go back to the dashboard.
        LaunchedEffect(Unit) { viewModel.onBackFromHomeNodes() }
        return
    }

    // Not persisted — a rotation closes the scanner / cancels the add dialog.
    var showScanner by remember { mutableStateOf(false) }
    // The add dialog is open only while this is true, and it is composed after the list so it
    // draws over it.
    var showAddDialog by remember { mutableStateOf(false) }
    // Holds the scanned or typed pairing code. onScanned, the add card and the dialog's dismiss
    // all reset or replace it, so a stale code never reaches a new dialog.
    var scannedCode by remember { mutableStateOf("") }
    var nodeLabel by remember { mutableStateOf("") }
    // Stores an id rather than the node object, so the password sheet always reads the node's
    // latest data from summary.nodes.
    var unlockingId by remember { mutableStateOf<String?>(null) }
    // The rename dialog is open while this holds an id; renameText is seeded with the node's
    // current name when the dialog opens.
    var renamingId by remember { mutableStateOf<String?>(null) }
    var renameText by remember { mutableStateOf("") }
    // A non-null id opens the forget confirmation for that node.
    var forgettingId by remember { mutableStateOf<String?>(null) }

    // QR scanner replaces the screen; a successful scan pre-fills the Add-node dialog.
    if (showScanner) {
        // This handler is added after the screen-level one, so it gets back presses first and only
        // closes the scanner while the scanner is shown.
        BackHandler { showScanner = false }
        // The scan clears the label so a label typed for an earlier pairing does not carry over.
        // Setting showAddDialog here makes the dialog appear on the recomposition that hides the
        // scanner.
        QrScannerScreen(
            onScanned = { code ->
                showScanner = false
                scannedCode = code
                nodeLabel = ""
                showAddDialog = true
            },
            onBack = { showScanner = false },
        )
        // Returning here skips the list and every dialog until showScanner is false again.
        return
    }

    // Relative times (e.g. "5 min ago") are computed against the time of this
    // composition rather than updating live each second.
    val now = Instant.now()
    // Zone and locale are read once per composition and passed with `now` to every row.
    val zone = ZoneId.systemDefault()
    val locale = Locale.getDefault()

    // The node list is always shown; the Add button rides as a scrolling list item.
    PullToRefreshBox(
        isRefreshing = summary.refreshing,
        onRefresh = summary::onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .screenGround(ZrPalette.current.ground),
    ) {
        // The filter text lives only inside this content and is never sent to the view model, so a
        // refresh does not change it.
        Column(modifier = Modifier.fillMaxSize()) {
            var nodeFilter by remember { mutableStateOf("") }
            // Compact sizes so the title stays on a single row.
            val compactTitle = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp)
            // This small label style is reused for the refresh error, the node count and the
            // no-matches text.
            val compactLabel = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.home_nodes_title),
                style = compactTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            Spacer(Modifier.height(2.dp))
            // Show a refresh failure above the cached nodes, without any trailing "+N more".
            summary.refreshError?.let { error ->
                val message = error
                    .replace(Regex("""\s*\+\d+ more\.?"""), "")
                    .trim()
                // Example: "Timeout on Kitchen +2 more." has " +2 more." removed by the regex and
                // becomes "Timeout on Kitchen" after trim. Every such suffix anywhere in the
                // string is removed.
                Text(
                    text = stringResource(R.string.home_nodes_refresh_problem, message),
                    style = compactLabel,
                    color = ZrPalette.current.amber,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Spacer(Modifier.height(4.dp))
            }

            // weight(1f) gives the list all height left under the title and error. A scrollable
            // child is what lets PullToRefreshBox detect the pull.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .testTag("homeNodesList"),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // Current location.
                item(key = "current_location") {
                    // This card is always the first item, even when there are no nodes.
                    CurrentLocationCard(viewModel)
                    Spacer(Modifier.height(4.dp))
                }
                // With no nodes, the header, filter, no-matches text and rows are all left out,
                // leaving only the location card and add item.
                if (summary.nodes.isNotEmpty()) {
                    // The opaque background keeps rows from showing through while the header is
                    // pinned over them.
                    stickyHeader(key = "nodes_header") {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.background)
                                .padding(top = 8.dp, bottom = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.home_nodes_online_nodes),
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.weight(1f),
                            )
                            // The count appears only for two or more nodes.
                            if (summary.nodes.size > 1) {
                                Text(
                                    text = stringResource(R.string.home_nodes_count, summary.nodes.size),
                                    style = compactLabel,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                    // The filter is a normal item, so it scrolls away while the header above stays
                    // pinned.
                    item(key = "node_filter") {
                        OutlinedTextField(
                            value = nodeFilter,
                            onValueChange = { nodeFilter = it },
                            placeholder = {
                                Text(
                                    stringResource(R.string.home_nodes_filter_placeholder),
                                    style = TextStyle(fontSize = 12.sp),
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    Icons.Default.Search,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                )
                            },
                            singleLine = true,
                            textStyle = TextStyle(fontSize = 12.sp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp, bottom = 4.dp)
                                .testTag("nodeFilter"),
                        )
                    }

                    // Case-insensitive filter on name, topic and public key; stray commas are ignored.
                    val query = nodeFilter.trim().trim(',').trim().lowercase()
                    // Example: "  ,Kitchen, " trims to ",Kitchen,", loses its end commas to
                    // "Kitchen", and lowercases to "kitchen". Commas inside the text are kept. A
                    // null topic or pubkey never matches, and an empty query shows all nodes.
                    val shown = if (query.isEmpty()) summary.nodes else summary.nodes.filter { n ->
                        n.name.lowercase().contains(query) ||
                            (n.topic?.lowercase()?.contains(query) == true) ||
                            (n.pubkey?.lowercase()?.contains(query) == true)
                    }
                    // This can only happen when a non-empty query matches no node, because this
                    // block runs only when nodes exist.
                    if (shown.isEmpty()) {
                        item(key = "no_matches") {
                            Text(
                                text = stringResource(R.string.home_nodes_no_matches),
                                style = compactLabel,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // LazyColumn keys must be unique, so two nodes with the same id, or an id
                    // equal to one of the fixed string keys, would break the list. Each callback
                    // only records an id or forwards the node, and the overlays below react on the
                    // next recomposition.
                    items(
                        items = shown,
                        key = { it.id },
                    ) { node ->
                        HomeNodeRow(
                            node = node,
                            now = now,
                            zone = zone,
                            locale = locale,
                            openRemotelyLabel = stringResource(R.string.home_nodes_open_remotely),
                            onOpen = { viewModel.onOpenHomeNode(node) },
                            onClick = { unlockingId = node.id },
                            onRename = {
                                renameText = node.name
                                renamingId = node.id
                            },
                            onForget = { forgettingId = node.id },
                        )
                    }
                }
                // Add a HomeNode as a scrolling list item.
                item(key = "add_node") {
                    // A manual add clears the code, so the dialog opens empty even after an
                    // earlier scan.
                    AddHomeNodeCard(onClick = {
                        scannedCode = ""
                        nodeLabel = ""
                        showAddDialog = true
                    })
                    // This sets the flag that makes the next recomposition take the scanner branch
                    // near the top.
                    OutlinedButton(
                        onClick = { showScanner = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    ) {
                        Icon(
                            Icons.Default.QrCodeScanner,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.home_nodes_scan_qr))
                    }
                }
            }
        }
    }

    if (showAddDialog) {
        // Closing the dialog by any path clears the entered pairing fields.
        val dismiss = {
            showAddDialog = false
            scannedCode = ""
            nodeLabel = ""
        }
        // Confirm needs a non-blank code but passes the untrimmed code and the label, which may be
        // empty. onAddHomeNode is called before dismiss, so it receives the values before they are
        // cleared.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(
                    onClick = {
                        summary.onAddHomeNode(scannedCode, nodeLabel)
                        dismiss()
                    },
                    enabled = scannedCode.trim().isNotEmpty(),
                ) { Text(stringResource(R.string.home_nodes_add_title)) }
            },
            dismissButton = {
                TextButton(onClick = dismiss) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = {
                Text(
                    stringResource(R.string.home_nodes_pair_title),
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        stringResource(R.string.home_nodes_pair_explain),
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The code stays editable, so it can be typed by hand or corrected after a
                    // scan.
                    OutlinedTextField(
                        value = scannedCode,
                        onValueChange = { scannedCode = it },
                        label = { Text(stringResource(R.string.home_nodes_pair_code_field)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = nodeLabel,
                        onValueChange = { nodeLabel = it },
                        label = { Text(stringResource(R.string.home_nodes_label_field)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }

    // onDone forwards the password to the summary. The sheet closes only when ok is true; on
    // failure it stays open, and in both cases the result and message go back through onResult.
    unlockingId?.let { id ->
        val target = summary.nodes.firstOrNull { it.id == id }
        // LaunchedEffect(id) clears the selection after composition rather than writing state
        // during composition. A different id restarts it.
        if (target == null) {
            // The node has gone from the list; drop the selection.
            LaunchedEffect(id) { unlockingId = null }
        } else {
            HomeNodePasswordSheet(
                nodeName = target.name,
                onDone = { password, onResult ->
                    summary.onUnlockHomeNode(target, password) { ok, message ->
                        if (ok) unlockingId = null
                        onResult(ok, message)
                    }
                },
                onDismiss = { unlockingId = null },
            )
        }
    }

    renamingId?.let { id ->
        val target = summary.nodes.firstOrNull { it.id == id }
        if (target == null) {
            // The rename target was removed from the list, for example by a refresh, so the dialog
            // closes instead of renaming nothing.
            LaunchedEffect(id) { renamingId = null }
        } else {
            // Confirm is enabled only for a non-blank name, but the text is passed untrimmed. The
            // placeholder shows the old name when the field is cleared.
            AlertDialog(
                onDismissRequest = { renamingId = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            summary.onRenameHomeNode(target, renameText)
                            renamingId = null
                        },
                        enabled = renameText.trim().isNotEmpty(),
                    ) { Text(stringResource(R.string.home_nodes_rename)) }
                },
                dismissButton = {
                    TextButton(onClick = { renamingId = null }) {
                        Text(stringResource(R.string.common_cancel))
                    }
                },
                title = { Text(stringResource(R.string.home_nodes_rename_title)) },
                text = {
                    OutlinedTextField(
                        value = renameText,
                        onValueChange = { renameText = it },
                        label = { Text(stringResource(R.string.home_nodes_label_field)) },
                        placeholder = { Text(target.name) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                },
            )
        }
    }

    // Forget is destructive, so it sits behind a confirm.
    forgettingId?.let { id ->
        val target = summary.nodes.firstOrNull { it.id == id }
        if (target == null) {
            // Same cleanup as above: a node that vanished before confirmation cannot be forgotten
            // through this dialog.
            LaunchedEffect(id) { forgettingId = null }
        } else {
            AlertDialog(
                onDismissRequest = { forgettingId = null },
                confirmButton = {
                    TextButton(onClick = {
                        summary.onForgetHomeNode(target)
                        forgettingId = null
                    }) {
                        // The error colour marks the confirm button as the destructive choice.
                        Text(
                            stringResource(R.string.home_nodes_forget),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { forgettingId = null }) {
                        Text(stringResource(R.string.common_cancel))
                    }
                },
                title = { Text(stringResource(R.string.home_nodes_forget_node)) },
                text = {
                    Text(
                        stringResource(R.string.home_nodes_forget_confirm_body,
                            target.name),
                        fontSize = 12.sp,
                    )
                },
            )
        }
    }
}

/** The trailing "Add node" card (dashed) that opens the pairing modal. */
@Composable
private fun AddHomeNodeCard(onClick: () -> Unit) {
    // Dash intervals are in pixels, not dp: 12 px drawn, then 10 px gap, so dash length does not
    // scale with screen density.
    val dash = PathEffect.dashPathEffect(floatArrayOf(12f, 10f))
    // Used only for the drawn border's corners. The box is not clipped to this shape.
    val cornerRadius = 12.dp
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .drawWithContent {
                // Content is drawn first, so the dashed border paints on top of it.
                drawContent()
                // This modifier sits after the outer padding and before the inner 10 dp padding.
                // The border therefore traces the area inside the 16/6 dp margins and around the
                // inner padding, and the click area below matches it.
                drawRoundRect(
                    color = Color.Gray.copy(alpha = 0.7f),
                    topLeft = Offset.Zero,
                    size = Size(size.width, size.height),
                    style = Stroke(
                        width = with(density) { 1.dp.toPx() },
                        pathEffect = dash,
                    ),
                    cornerRadius = CornerRadius(with(density) { cornerRadius.toPx() }),
                )
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .testTag("addNodeCard")
            .padding(10.dp),
    ) {
        // The icon and label share the tertiary colour so they read as one action.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                Icons.Default.Add,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.tertiary,
            )
            Text(
                text = stringResource(R.string.home_nodes_add_title),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
    }
}
