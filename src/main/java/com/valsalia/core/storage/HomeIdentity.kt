package com.valsalia.core.storage

/**
 * The account signing key the app hands a home node at claim.
 */
object HomeIdentity {

    /** The keychain account the identity is filed under. */
    const val account = "home_identity"

    /** Why the account key could not be read or minted. */
    sealed class Failure(message: String) : Exception(message) {
        /** No account key yet. */
        class NotMinted : Failure("this device has no keys for home nodes yet")

        /** The key was minted but would not land in the store. */
        class CannotStore : Failure("could not store this device's keys")

        /** A platform bridge failed. */
        class Bridge(detail: String) : Failure(detail)
    }

    /**
     * The existing account key, or a freshly minted one.
     *
     * @throws Failure.CannotStore when minted bytes read back different.
     */
    suspend fun identity(
        keychain: HomeNodeKeychain,
        mint: suspend () -> ByteArray,
    ): ByteArray {
        // An empty stored blob counts as no key, so a fresh one is minted and written over it.
        keychain.loadHomeIdentity()?.takeIf { it.isNotEmpty() }?.let {
            return it
        }

        val minted = mint()
        keychain.saveHomeIdentity(minted)

        // The read-back is the only way to tell the save worked, because saveHomeIdentity reports
        // nothing. A missing or differing blob throws instead of returning a key that is not in
        // the store.
        val stored = keychain.loadHomeIdentity()
        return stored
            ?.takeIf { stored.contentEquals(minted) }
            ?: throw Failure.CannotStore()
    }

    /**
     * The existing account key without minting one, for reads that must
     * never create an identity.
     */
    @Throws(Failure.NotMinted::class)
    fun existing(keychain: HomeNodeKeychain): ByteArray =
        keychain.loadHomeIdentity()
            ?.takeIf { it.isNotEmpty() }
            ?: throw Failure.NotMinted()
}
