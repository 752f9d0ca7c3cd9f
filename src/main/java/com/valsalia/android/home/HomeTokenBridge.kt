package com.valsalia.android.home

import com.valsalia.core.models.IdentityMinting
import com.valsalia.core.storage.HomeIdentity

/**
 * What this build can say about a home-node token.
 */
interface HomeTokenBridge {
    /** Reads what the token says about itself. */
    fun inspect(token: String): String

    /** Opens the token with [password]. */
    fun unlock(token: String, password: ByteArray): String

    /** Generates a fresh node identity. */
    fun identityNew(): String

    /** The public key of [identity]. */
    fun identityPublicKey(identity: ByteArray): String

    /** The status of the node the token names. */
    fun nodeStatus(token: String): String

    /**
     * Whether the token is a direct one. A bridge that does not override this
     * treats every token as not direct.
     */
    fun isDirect(token: String): Boolean = false

    /** A fresh identity's own bytes, as [identityNew] mints it; a refused minting throws its reason. */
    fun mintIdentity(): ByteArray {
        val minting = IdentityMinting.decode(identityNew())
        return minting.identity?.takeIf { minting.ok } ?: throw HomeIdentity.Failure.Bridge(minting.errorText)
    }
}
