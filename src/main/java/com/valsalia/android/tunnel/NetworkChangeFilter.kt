package com.valsalia.android.tunnel

/** Tells a changed network apart from one reported again. */
internal class NetworkChangeFilter<N : Any> {
    var current: N? = null
        private set
    /**
     * Kept apart from current, which goes null on loss; a network after a loss is CHANGED, not
     * FIRST.
     */
    private var sawFirst = false

    enum class Seen { FIRST, SAME, CHANGED }

    /** Whether [network] is the first one seen, the current one again, or a change. */
    fun seen(network: N): Seen =
        when {
            sawFirst.not() -> {
                sawFirst = true
                current = network
                Seen.FIRST
            }

            network == current -> {
                Seen.SAME
            }

            else -> {
                current = network
                Seen.CHANGED
            }
        }

    /** Forgets [network] only if it is the current one; true when it was. */
    fun lost(network: N): Boolean {
        // Losing a network other than the current one leaves current untouched.
        if (network != current) return false
        current = null
        return true
    }
}
