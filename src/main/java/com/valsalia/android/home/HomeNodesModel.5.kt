package com.valsalia.android.home

import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.store.HomeNodeStoreUnreadable
import com.valsalia.core.logic.HomeNodeAdmission
import com.valsalia.core.models.HomeNode
import com.valsalia.core.storage.HomeIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HomeNodesModel {

    internal class BridgeFailure(val text: String) : Exception(text)

    private val store: HomeNodeStore

    private val scope: CoroutineScope

    /*
     * Forgets a node that another entry replaces: its token and its Central
     * fingerprint go, and if it was the selected node the selection moves to
     * the replacing entry.
     */
    private suspend fun retire(displaced: HomeNode, inFavourOf: String) {
        quietly { store.deleteHomeNodeToken(displaced.id) }
        quietly { store.deleteCentralBlockFingerprint(displaced.id) }
        if (selectedNodeID == displaced.id) {
            quietly { store.selectedHomeNodeID = inFavourOf }
        }
    }

    /**
     * Returns whether the node was stored, so the screen knows when to close.
     */
    suspend fun addScanned(raw: String, name: String): Boolean {
        // When the screen is not shown, nothing is checked or stored, and the caller sees false.
        if (!shown) return false
        // A null centralID sends the node down the duplicate check, not the replacement path.
        return add(raw, name, HomeNode.manualID(), null)
    }

    /** Launches [addScanned] without waiting for the outcome. */
    fun onAdd(raw: String, name: String) {
        // The Boolean is dropped here; failures still reach the user through setMessage.
        scope.launch { addScanned(raw, name) }
    }

    /**
     * Checks the token, then stores it and the node. Any failure is reported
     * through the message and the node is not added.
     */
    private suspend fun add(
        token: String,
        name: String,
        id: String,
        centralID: Long? = null,
        centralFingerprint: String? = null
    ): Boolean {
        try {
            ensureIdentity()
        } catch (e: CancellationException) {
            throw e
        } catch (e: HomeIdentity.Failure) {
            setMessage(e.message)
            return false
        } catch (e: HomeNodeStoreUnreadable) {
            setMessage("could not read this device's home nodes")
            return false
        } catch (e: Exception) {
            setMessage(HomeIdentity.Failure.CannotStore().message)
            return false
        }

        val inspected = try {
            inspect(token)
        } catch (e: BridgeFailure) {
            setMessage(e.text)
            return false
        }
        if (!inspected.ok) {
            setMessage(inspected.errorText)
            return false
        }

        val nodes = try {
            val snapshot = io { store.snapshot() }
            // The fresh snapshot is adopted before the duplicate and displacement checks, so those
            // checks see what the store holds.
            adopt(snapshot)
            snapshot.nodes
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setMessage("could not read this device's home nodes")
            return false
        }

        if (centralID == null) {
            // A plain scan must not add a node whose key is already listed.
            val clash = HomeNodeAdmission.check(inspected.nodePub, nodes)
            if (clash is HomeNodeAdmission.Duplicate) {
                setMessage("Already in the list as \"${clash.of.name}\".")
                return false
            }
        } else {
            // A Central-directed node replaces every entry it displaces.
            for (displaced in HomeNodeAdmission.displaced(id, inspected.nodePub, nodes)) {
                // Displaced entries are retired before the new token is saved, so a later failure
                // still leaves them retired.
                retire(displaced, inFavourOf = id)
            }
        }

        // The token is stored before the node record is written.
        try {
            // A failed token save returns before the node is built, so no record is written
            // without its token.
            inOrder { store.saveHomeNodeToken(token, id) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setMessage("could not store the token: ${e.message}")
            return false
        }

        // The fingerprint is optional; failing to store it does not stop the add.
        if (centralFingerprint != null) quietly { store.saveCentralBlockFingerprint(centralFingerprint, id) }

        val node = HomeNode(
            id = id,
            name = name,
            nodePub = inspected.nodePub,
            lockedBundle = inspected.locked,
            centralID = centralID
        )
        return upsert(node)
    }

}
