package com.valsalia.android.store

/**
 * When an event may move the hold.
 */
object HoldRule {
    /**
     * The record after [by] takes the hold, or null when it may not:
     * a sign-out always takes it, a closed access only while signed in,
     * and a command only while signed in and not already held.
     */
    fun hold(now: HoldRecord, by: HoldStamp, signedIn: Boolean): HoldRecord? = when (by.kind) {
        // A sign-out always moves the generation up, for example now 3 and incoming 1 give 4.
        HoldStamp.Kind.SignOut -> opening(now, by)
        HoldStamp.Kind.AccessClosed -> if (signedIn) opening(now, by) else null
        // A command keeps the larger generation without adding one, for example now 5 and incoming
        // 2 give held at 5.
        HoldStamp.Kind.Command -> if (signedIn && !now.held) {
            HoldRecord(true, HoldStamp(by.kind, maxOf(now.stamp.generation, by.generation)))
        } else null
    }

    /**
     * Releases the hold, unless nothing is held or [by] carries an older
     * generation than the held stamp.
     */
    fun letGo(now: HoldRecord, by: HoldStamp): HoldRecord? {
        if (!now.held) return null
        // An equal generation may still release the hold.
        if (by.generation < now.stamp.generation) return null
        // For example, held at 4 and released by generation 6 gives released at 6.
        return HoldRecord(false, HoldStamp(by.kind, maxOf(now.stamp.generation, by.generation)))
    }

    /** Holds with a generation one past both the current and the incoming one. */
    fun opening(now: HoldRecord, by: HoldStamp): HoldRecord =
        HoldRecord(true, HoldStamp(by.kind, maxOf(now.stamp.generation, by.generation) + 1))
}
