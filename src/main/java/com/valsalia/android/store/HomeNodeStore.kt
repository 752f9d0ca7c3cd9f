package com.valsalia.android.store

import android.content.Context

import com.valsalia.core.models.HomeNode
import com.valsalia.core.storage.HomeNodeKeychain
import com.valsalia.core.storage.HomeRelayLevers

import java.io.File

/**
 * App-side store of the home nodes, their keys and the relay levers.
 */
interface HomeNodeStore : HomeNodeKeychain, HomeRelayLevers {
    /** Reads the whole stored state at once. */
    fun snapshot(counting: Boolean = true): HomeNodeSnapshot

    /** The saved home nodes. */
    val homeNodes: List<HomeNode>

    /** The selected node id, or null when none is selected. */
    var selectedHomeNodeID: String?

    override var homeRelayOnly: Boolean

    /**
     * Overrides a lever declared in HomeRelayLevers.
     */
    override var homeRelayDebugAltPorts: List<Int>

    /** Replaces the node with the same identity, or adds it. */
    fun upsertHomeNode(node: HomeNode)

    /** Records [account] against the node [nodeID]. */
    fun saveCentralRowAccount(account: Long, nodeID: String)

    /** Removes the node with the given id. */
    fun removeHomeNode(id: String)

    /** Acknowledges a key replacement. */
    fun acknowledgeKeyReplacement()

    /** Forgets the node [nodeID]. */
    fun forgetNode(nodeID: String)

    /** The current account, or null when none is set. */
    var currentAccount: Long?

    companion object {
        // Renaming this directory leaves data saved under the old name unread.
        const val DIR_NAME = "home"

        // Each call constructs a new store object over the same directory.
        fun open(filesDir: File): HomeNodeStore = SealedHomeNodeStore(File(filesDir, DIR_NAME))

        // Stores under the app's internal files directory.
        fun open(context: Context): HomeNodeStore = open(context.filesDir)
    }
}
