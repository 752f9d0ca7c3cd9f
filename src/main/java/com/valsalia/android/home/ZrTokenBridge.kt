package com.valsalia.android.home

/**
 * The token bridge backed by [ZrToken]. A native library that cannot be
 * loaded surfaces as an [IllegalStateException].
 */
object ZrTokenBridge : HomeTokenBridge {

    override fun inspect(token: String): String =
        loaded { ZrToken.inspect(token) }

    /**
     * If ZrToken fails to load, its own unlock never runs; this finally still clears the password.
     */
    override fun unlock(token: String, password: ByteArray): String =
        try { loaded { ZrToken.unlock(token, password) } } finally {
            // The password is cleared whatever the call answered.
            password.fill(0)
        }

    override fun identityNew(): String = loaded { ZrToken.identityNew() }

    override fun identityPublicKey(identity: ByteArray): String =
        loaded { ZrToken.identityPublicKey(identity) }

    override fun nodeStatus(token: String): String =
        loaded { ZrToken.nodeStatus(token) }

    /**
     * A null from ZrToken becomes an exception, so this never answers false for a token it cannot
     * read.
     */
    override fun isDirect(token: String): Boolean =
        try {
            ZrToken.isDirect(token)
                ?: throw IllegalStateException("not a token this build reads")
        } catch (e: LinkageError) {
            throw IllegalStateException("the token half could not be loaded (${e.javaClass.simpleName})")
        }

    /**
     * LinkageError covers a failed load in ZrToken's initialiser and any later use of the class
     * after it.
     */
    internal inline fun loaded(call: () -> String): String = try {
        call()
    } catch (e: LinkageError) {
        // No message. The class name is all a caller gets.
        throw IllegalStateException("the token half could not be loaded (${e.javaClass.simpleName})")
    }
}
