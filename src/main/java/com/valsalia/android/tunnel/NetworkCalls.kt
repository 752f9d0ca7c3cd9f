package com.valsalia.android.tunnel

/** The connectivity calls the watches make, so they can be simulated. */
interface NetworkCalls<N : Any> {
    /** The networks with [capabilities] present now. */
    fun present(capabilities: Set<Int>): Map<N, Boolean>

    /** Reports every network with [capabilities]; closing the result unregisters. */
    fun registerAll(
        capabilities: Set<Int>,
        events: NetworkEvents<N>,
    ): AutoCloseable

    /** Reports only the best matching network with [capabilities]; closing the result unregisters. */
    fun registerBestMatching(
        capabilities: Set<Int>,
        events: NetworkEvents<N>,
    ): AutoCloseable
}
