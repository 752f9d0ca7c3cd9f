package com.valsalia.android.tunnel

/**
 * Debug hooks around the Fleet AI campaigns. Null everywhere = full fleet, no
 * silence.
 *
 * The window narrows WHICH targets a wave asks; the silencing drops single
 * targets.
 */
internal object FleetAiDebugHook {
    /** The debug-only target window; null when unset. */
    @Volatile var only: (() -> Set<Long>)? = null

    /** The debug-only target silencing; null when unset. */
    @Volatile var silent: ((Long) -> Boolean)? = null

    /** The window to ask a wave against now — the hook's set, else empty when [debug], else null. */
    fun onlyNow(debug: Boolean = false): Set<Long>? {
        // A set from the hook wins even when empty; the hook is invoked on every call.
        only?.invoke()?.let { return it }
        return if (debug) emptySet() else null
    }

    /**
     * With no hook set, nothing is silenced.
     */
    fun silences(node: Long): Boolean = silent?.invoke(node) == true
}
