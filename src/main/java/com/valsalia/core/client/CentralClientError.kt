package com.valsalia.core.client

import java.util.concurrent.CancellationException

/**
 * The failure outcomes of a [CentralClient] call. Callers branch on the case
 * rather than sniffing transport specifics:
 * - [Unauthorized] is an authorization refusal.
 * - [Server] is a refusal answered by the server, with its status, code and message.
 * - [Transport] covers the call not reaching the server or not getting a usable reply.
 * - [Decoding] is a response whose body did not match the wire contract.
 * - [Cancelled] is the caller's own cancellation, kept apart from [Transport] so it
 *   is never reported as a wire failure.
 */
sealed interface CentralClientError {
    /**
     * The caller-facing text for the failure. Every case except [Transport] and
     * [Cancelled] folds through [APIErrorMessage.friendly]; [Transport] carries no
     * server code to sort on, so it speaks directly.
     */
    fun friendlyMessage(
        language: APIErrorMessage.Language = APIErrorMessage.current(),
    ): String = when (this) {
        is Unauthorized -> APIErrorMessage.friendly(APIErrorCode.Unauthorized, language = language)
        is Server -> APIErrorMessage.friendly(code, message, language)
        is Transport -> "Can't reach the server. Check your connection."
        // A body that matched no code still folds through the boundary, to its generic fallback.
        is Decoding -> APIErrorMessage.friendly(null, language = language)
        is Cancelled -> "The request was cancelled."
    }

    /**
     * Overrides message so the server's own text is the exception message.
     */
    data class Server(
        val statusCode: Int,
        val code: APIErrorCode?,
        override val message: String?,
        val body: String,
    ) : Exception(), CentralClientError

    data class Transport(val detail: String) : Exception(), CentralClientError

    data class Decoding(val detail: String) : Exception(), CentralClientError

    /**
     * Extends CancellationException so coroutines treat it as cancellation rather than as a
     * failure.
     */
    class Cancelled : CancellationException(), CentralClientError {
        /**
         * Equal by type alone: instances carry nothing, and Throwable's identity equality would
         * make two cancellations unequal.
         */
        override fun equals(other: Any?): Boolean = other is Cancelled

        override fun hashCode(): Int = Cancelled::class.hashCode()
    }

    /**
     * A shared singleton, so suppression and stack-trace capture are off; otherwise it would keep
     * the first thrower's trace and gather suppressed exceptions.
     */
    object Unauthorized : Exception(null, null, false, false), CentralClientError
}
