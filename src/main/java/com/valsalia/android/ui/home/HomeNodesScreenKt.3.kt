package com.valsalia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.core.models.HomeNode

// MARK: - Add node

@Composable
private fun AddNodeDialog(
    model: HomeNodesModel,
    keyState: MutableState<String>,
    nameState: MutableState<String>,
    onDismiss: () -> Unit,
) {
    // The drafts live in state owned by the caller, so nothing here clears them; reopening the
    // dialog shows the last typed text unless the owner resets it.
    var keyDraft by keyState
    var nameDraft by nameState

    // Only an empty name takes the fallback; a name of spaces is passed on as typed, and the key
    // is never trimmed or checked before onAdd.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(HomeWords.addNodeTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(HomeWords.addNodeMessage, style = MaterialTheme.typography.bodySmall)

                // The node key, in monospace.
                OutlinedTextField(
                    value = keyDraft,
                    onValueChange = { keyDraft = it },
                    modifier = Modifier.fillMaxWidth().testTag("home-add-key"),
                    placeholder = { Text(HomeWords.addNodeKeyHint) },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = FontFamily.Monospace,
                    ),
                )

                OutlinedTextField(
                    value = nameDraft,
                    onValueChange = { nameDraft = it },
                    modifier = Modifier.fillMaxWidth().testTag("home-add-name"),
                    placeholder = { Text(HomeWords.addNodeNameHint) },
                    singleLine = true,
                )

                Text(
                    HomeWords.addNodeMeaning,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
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
            ) { Text(HomeWords.connect) }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.testTag("home-add-cancel"),
                onClick = onDismiss,
            ) { Text(HomeWords.cancel) }
        },
    )
}

// MARK: - Unlock

/** Opens [node] with the typed password; a successful unlock closes the prompt. */
private fun unlockNode(
    model: HomeNodesModel,
    node: HomeNode,
    unlockingState: MutableState<HomeNode?>,
    password: ByteArray,
    done: (Boolean, String?) -> Unit,
) {
    // On failure the prompt stays open with the same node, so the user can retry; done receives
    // the outcome either way.
    model.onUnlock(node, password) { outcome ->
        if (outcome.opened) {
            // Clearing the node is what closes the prompt, and it happens only when the node
            // opened.
            unlockingState.value = null
        }
        // Runs after the prompt is closed on success, with the message from the outcome, which may
        // be null.
        done(outcome.opened, outcome.said)
    }
}

/**
 * Only closes the prompt; no call reaches the model, so an unlock already in progress is not
 * stopped.
 */
private fun cancelUnlock(unlockingState: MutableState<HomeNode?>) {
    unlockingState.value = null
}

// MARK: - Rename

@Composable
private fun RenameNodeDialog(
    model: HomeNodesModel,
    node: HomeNode,
    draftState: MutableState<String>,
    renamingState: MutableState<HomeNode?>,
) {
    var draft by draftState
    // Setting this to null closes the dialog; dismissing, cancelling and saving all do so.
    var state by renamingState

    AlertDialog(
        onDismissRequest = { state = null },
        title = { Text(HomeWords.renameTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(node.name)
                // The placeholder only shows while the draft is empty; an empty draft is still
                // passed to onRename unchanged.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth().testTag("home-rename-field"),
                    placeholder = { Text(HomeWords.defaultNodeName) },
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
            ) { Text(HomeWords.save) }
        },
        dismissButton = {
            TextButton(onClick = { state = null }) { Text(HomeWords.cancel) }
        },
    )
}

// MARK: - Forget

@Composable
private fun ForgetNodeDialog(
    model: HomeNodesModel,
    node: HomeNode,
    forgettingState: MutableState<HomeNode?>,
) {
    var state by forgettingState

    // Only the confirm button calls onForget; dismissing or cancelling just clears the state,
    // leaving the node.
    AlertDialog(
        onDismissRequest = { state = null },
        title = { Text(HomeWords.forgetTitle) },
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
            ) { Text(HomeWords.forget) }
        },
        dismissButton = {
            TextButton(onClick = { state = null }) { Text(HomeWords.cancel) }
        },
    )
}
