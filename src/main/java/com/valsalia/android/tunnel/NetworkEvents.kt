package com.valsalia.android.tunnel

import com.valsalia.core.logic.InterfaceTable

/** Network callbacks; the same event may arrive more than once. */
interface NetworkEvents<N : Any> {
    fun available(network: N)

    fun validated(
        network: N,
        validated: Boolean,
    )

    fun lost(network: N)

    /**
     * Empty by default, so only watches wanting interface tables implement it.
     */
    fun linked(
        network: N,
        links: InterfaceTable,
    ) {}
}
