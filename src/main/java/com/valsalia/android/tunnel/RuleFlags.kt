package com.valsalia.android.tunnel

// Every gate of a start in one snapshot, so no gate is ever read stale against another.
class RuleFlags(
    val autoConnect: Boolean,
    val held: Boolean,
    val signedIn: Boolean,
    val chosen: AutoConnect.Start? = null,
    // A stamp of the hold as it stood when these flags were read.
    val holdGeneration: Long = 0L,
) {
    /**
     * Wanted only when auto-connect is on, signed in and not held.
     */
    val wants: Boolean get() = autoConnect && signedIn && !held

    /**
     * disclosureAccepted is invoked once per verdict, when the verdict is asked.
     */
    fun verdict(disclosureAccepted: () -> Boolean, tunnelLive: Boolean): AutoConnect.Verdict =
        AutoConnect.decide(
            autoConnect,
            signedIn,
            disclosureAccepted(),
            false,
            signedIn && held, // a hold counts only when signed in
            signedIn && chosen != null, // signed out, there is no identity to resolve against
            tunnelLive,
        ) { true }

    /**
     * Signed out, any chosen start is withheld.
     */
    val start: AutoConnect.Start? get() = if (signedIn) chosen else null

    companion object {
        /**
         * What a failed read falls back to: nothing wanted.
         */
        val NOTHING = RuleFlags(
            autoConnect = false,
            held = false,
            signedIn = false,
            chosen = null,
            holdGeneration = 0L,
        )
    }
}
