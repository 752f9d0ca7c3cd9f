@file:JvmName("CentralClientErrorKt")

package com.valsalia.core.client

/**
 * True only for transport failures: the server could not be reached or gave no
 * usable reply. A server refusal is a deliberate answer, not a wire failure.
 */
val CentralClientError.isWireFailure: Boolean get() = this is CentralClientError.Transport

/**
 * The owner-view diagnostic for a failure: no bearer, no body.
 */
val CentralClientError.diagnostic: String
    get() = when (this) {
        is CentralClientError.Unauthorized -> "unauthorized"
        is CentralClientError.Server -> "server $statusCode ${code?.name ?: "-"} ${message ?: ""}"
        is CentralClientError.Transport -> "transport: $detail"
        is CentralClientError.Decoding -> "decoding: $detail"
        is CentralClientError.Cancelled -> "cancelled"
    }
