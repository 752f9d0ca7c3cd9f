package com.valsalia.android.central

import com.valsalia.core.client.CentralClient

/** Access to Central: each call runs its block against a client. */
interface CentralAccess {
    suspend fun <T> call(block: suspend (CentralClient) -> T): T

    companion object {
        /** One client per CALL: [make] is asked for a fresh client every time. */
        fun on(make: suspend () -> CentralClient): CentralAccess = object : CentralAccess {
            // Nothing is cached: each call builds a new client with make and runs the block on it.
            override suspend fun <T> call(block: suspend (CentralClient) -> T): T = block(make())
        }
    }
}
