package com.valsalia.android.update

/**
 * The loss-of-the-network signal, isolated from the framework so it unit-tests without an
 * Android device. A mid-run download watches the capability of its network, not just the
 * disappearance of this network.
 */
class NetworkWatcher<N : Any>(
    private val network: N,
    private val onGone: () -> Unit,
) {
    /** This network is gone — `onLost`. Another network dying changes nothing. */
    fun lost(lost: N) {
        if (lost == network) onGone()
    }

    /** A capability change — `onCapabilitiesChanged`. */
    fun changed(changed: N, notMetered: Boolean) {
        // Only this network turning metered counts; onGone is not deduplicated and may fire on
        // every matching event.
        if (changed == network && !notMetered) onGone()
    }

    /**
     * A one-shot first look at `notMetered`: metered or unknown (null) counts as gone, exactly
     * as on a late change event.
     */
    fun firstLook(notMetered: Boolean?) {
        // Only an explicit true keeps the run alive; both false and null call onGone.
        if (notMetered != true) onGone()
    }
}
