package com.valsalia.android.home

import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.models.HomeNode
import com.valsalia.core.models.IdentityMinting
import com.valsalia.core.models.TokenInspection
import com.valsalia.core.storage.HomeIdentity
import com.valsalia.core.storage.HomeNodeKeychain
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HomeNodesModel(
    private val store: HomeNodeStore,
    internal val bridge: HomeTokenBridge,
    private val scope: CoroutineScope,
    private val work: CoroutineContext,
) {

    private val minting = Mutex()

    internal class BridgeFailure(val text: String) : Exception(text)

    private suspend fun inspect(token: String): TokenInspection =
        ask(serially = true, { bridge.inspect(token) }, { TokenInspection.decode(it) })

    private suspend fun ensureIdentity() {
        minting.withLock {
            val current = io { store.snapshot() }
            // Re-checked under the lock, so a caller that waited here returns instead of minting a
            // second identity.
            if (current.hasIdentity) return

            // Set only inside the minting callback, so it stays null when no new seed is minted,
            // and the device key is then left untouched.
            var minted: String? = null
            val blob = withContext(work) {
                HomeIdentity.identity(store as HomeNodeKeychain) {
                    bridge.mintIdentity().also { seed ->
                        minted = IdentityMinting.decode(bridge.identityPublicKey(seed)).wgPub
                    }
                }
            }
            // The identity blob is secret material; wipe it once it is no longer needed.
            blob.fill(0)
            minted?.let { setDevicePublicKey(it) }
        }
    }

    private suspend fun readDevicePublicKey() {
        val blob = io { store.loadHomeIdentity() } ?: return
        try {
            val minting = ask(
                serially = true,
                { bridge.identityPublicKey(blob) },
                { IdentityMinting.decode(it) },
            )
            // A failed decode or an empty key clears the device key to null.
            setDevicePublicKey(
                if (minting.ok && minting.wgPub.length > 0) minting.wgPub else null,
            )
        } catch (_: BridgeFailure) {
            // A bridge failure leaves the device public key unchanged.
        } finally {
            // Runs on success, on bridge failure and on any other exception, so the loaded blob is
            // always zeroed.
            blob.fill(0)
        }
    }

    suspend fun unlock(node: HomeNode, password: ByteArray): Boolean =
        unlocking(node, password).opened

}
