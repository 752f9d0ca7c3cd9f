package com.valsalia.android.home

import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.models.HomeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HomeNodesModel(
    private val store: HomeNodeStore,
    private val scope: CoroutineScope,
) {
    // Clear the selected node in memory and in the store; reload only if the write went through.
    fun onClearSelection() {
        // With nothing selected there is no store write and no reload.
        if (selectedNodeID == null) return
        // Cleared before the write starts, so the in-memory selection stays null even if the store
        // write fails.
        selectedNodeID = null
        scope.launch {
            val cleared = stored { store.selectedHomeNodeID = null }
            if (cleared) reload()
        }
    }

    // Rename a relay. Central relays, blank names and unchanged names are left alone.
    suspend fun rename(
        node: HomeNode,
        to: String,
    ) {
        if (!shown || node.isFromCentral) return
        val trimmed = to.trim()
        // Compared after trimming, so renaming "Home" to " Home " does nothing.
        if (trimmed.isEmpty() || trimmed == node.name) return
        // Only the name changes; id, nodePub, locked and centralID are carried over.
        upsert(HomeNode(node.id, trimmed, node.nodePub, node.locked, node.centralID))
    }

    fun onRename(node: HomeNode, to: String) {
        scope.launch { rename(node, to) }
    }

    // Forget a relay, then reload. Central relays are not forgotten.
    suspend fun forget(node: HomeNode) {
        if (!shown || node.isFromCentral) return
        // The result of stored is ignored here, so reload runs whether or not the forget was
        // written, unlike the setting writes below.
        stored { store.forgetNode(node.id) }
        reload()
    }

    fun onForget(node: HomeNode) {
        scope.launch { forget(node) }
    }

    // Whether tapping this row can start a connect: the relay must be unlocked and held.
    fun canConnect(node: HomeNode): Boolean = !node.locked && node.id in held

    // Persist the relay-only setting, then reload if the write went through.
    suspend fun setRelayOnly(on: Boolean) {
        if (!shown) return
        if (!stored { store.homeRelayOnly = on }) return
        reload()
    }

    // Launch the relay-only write on the model's scope.
    fun onRelayOnlyChanged(on: Boolean) {
        scope.launch { setRelayOnly(on) }
    }

    // The port-3478 toggle: on stores [3478] as the alternative relay ports, off stores none;
    // then reload if the write went through.
    suspend fun setTryRelayPort3478(on: Boolean) {
        if (!shown) return
        if (!stored { store.homeRelayDebugAltPorts = if (on) listOf(3478) else emptyList() }) return
        reload()
    }

    // Launch the port-3478 write on the model's scope.
    fun onTryRelayPort3478Changed(on: Boolean) {
        scope.launch { setTryRelayPort3478(on) }
    }

    // The user saw the key-replacement notice: acknowledge it in the store, then reload.
    fun onKeyReplacementSeen() {
        if (!shown) return
        // Cleared at once, before the store is told; reload follows the acknowledge whatever its
        // outcome.
        keyReplaced = false
        scope.launch {
            quietly { store.acknowledgeKeyReplacement() }
            reload()
        }
    }
}
