package com.valsalia.android.store

import com.valsalia.android.servers.writeAtomically
import com.valsalia.core.coreJson
import com.valsalia.core.models.HomeNode
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.ProviderException
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * The [HomeNodeStore] in [dir]: the whole state in one file, sealed the way [DeviceStore] seals
 * its values and rewritten whole on each change. Data it cannot read throws
 * [HomeNodeStoreUnreadable]; a missing file is an empty store.
 */
class SealedHomeNodeStore(private val dir: File) : HomeNodeStore {
    @Serializable
    private data class State(
        val identity: String? = null,
        val tokens: Map<String, String> = emptyMap(),
        val fingerprints: Map<String, String> = emptyMap(),
        val nodes: List<HomeNode> = emptyList(),
        val selected: String? = null,
        val relayOnly: Boolean = false,
        val relayDebugAltPorts: List<Int> = emptyList(),
        val accounts: Map<String, Long> = emptyMap(),
        val account: Long? = null,
        val keyReplacedAt: Long? = null,
    )

    private val file = File(dir, FILE_NAME)

    private fun read(): State {
        if (!file.exists()) return State()
        return try {
            coreJson.decodeFromString(State.serializer(), unseal(file.readBytes()).decodeToString())
        } catch (e: IOException) {
            throw HomeNodeStoreUnreadable("the home node store could not be read", e)
        } catch (e: GeneralSecurityException) {
            throw HomeNodeStoreUnreadable("the home node store could not be opened", e)
        } catch (e: ProviderException) {
            throw HomeNodeStoreUnreadable("the home node store could not be opened", e)
        } catch (e: SerializationException) {
            throw HomeNodeStoreUnreadable("the home node store holds what it cannot read", e)
        }
    }

    private fun change(edit: (State) -> State) = synchronized(this) {
        val next = edit(read())
        try {
            writeAtomically(file, seal(coreJson.encodeToString(State.serializer(), next).encodeToByteArray()))
        } catch (e: GeneralSecurityException) {
            throw IOException("the home node store could not be sealed", e)
        } catch (e: ProviderException) {
            throw IOException("the home node store could not be sealed", e)
        }
    }

    override fun snapshot(counting: Boolean): HomeNodeSnapshot {
        val s = read()
        return HomeNodeSnapshot(
            hasIdentity = s.identity != null,
            tokens = s.tokens,
            fingerprints = s.fingerprints,
            nodes = s.nodes,
            selected = s.selected,
            relayOnly = s.relayOnly,
            relayDebugAltPorts = s.relayDebugAltPorts,
            accounts = s.accounts,
            account = s.account,
            keyReplacedAt = s.keyReplacedAt,
        )
    }

    override val homeNodes: List<HomeNode> get() = read().nodes

    override var selectedHomeNodeID: String?
        get() = read().selected
        set(value) = change { it.copy(selected = value) }

    override var homeRelayOnly: Boolean
        get() = read().relayOnly
        set(value) = change { it.copy(relayOnly = value) }

    override var homeRelayDebugAltPorts: List<Int>
        get() = read().relayDebugAltPorts
        set(value) = change { it.copy(relayDebugAltPorts = value) }

    override var currentAccount: Long?
        get() = read().account
        set(value) = change { it.copy(account = value) }

    override fun upsertHomeNode(node: HomeNode) = change { it.copy(nodes = HomeNodeRows.upserting(it.nodes, node)) }

    override fun removeHomeNode(id: String) = change { it.copy(nodes = HomeNodeRows.removing(it.nodes, id)) }

    override fun saveCentralRowAccount(account: Long, nodeID: String) =
        change { it.copy(accounts = it.accounts + (nodeID to account)) }

    override fun acknowledgeKeyReplacement() = change { it.copy(keyReplacedAt = null) }

    /** Forgets the node and everything kept for it. */
    override fun forgetNode(nodeID: String) = change {
        it.copy(
            nodes = HomeNodeRows.removing(it.nodes, nodeID),
            tokens = it.tokens - nodeID,
            fingerprints = it.fingerprints - nodeID,
            accounts = it.accounts - nodeID,
            selected = it.selected.takeIf { selected -> selected != nodeID },
        )
    }

    override fun loadHomeIdentity(): ByteArray? = read().identity?.let { Base64.getDecoder().decode(it) }

    /** A different identity over one already kept is a key replacement, stamped with its time. */
    override fun saveHomeIdentity(blob: ByteArray) = change {
        val encoded = Base64.getEncoder().encodeToString(blob)
        val replaced = it.identity != null && it.identity != encoded
        it.copy(identity = encoded, keyReplacedAt = if (replaced) System.currentTimeMillis() else it.keyReplacedAt)
    }

    override fun loadCentralBlockFingerprint(nodeID: String): String? = read().fingerprints[nodeID]

    override fun saveCentralBlockFingerprint(fingerprint: String, nodeID: String) =
        change { it.copy(fingerprints = it.fingerprints + (nodeID to fingerprint)) }

    override fun deleteCentralBlockFingerprint(nodeID: String) = change { it.copy(fingerprints = it.fingerprints - nodeID) }

    override fun loadHomeNodeToken(nodeID: String): String? = read().tokens[nodeID]

    override fun saveHomeNodeToken(token: String, nodeID: String) = change { it.copy(tokens = it.tokens + (nodeID to token)) }

    override fun deleteHomeNodeToken(nodeID: String) = change { it.copy(tokens = it.tokens - nodeID) }

    private companion object {
        const val FILE_NAME = "home-nodes"
    }
}
