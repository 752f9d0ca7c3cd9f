package com.valsalia.core.logic

/**
 * What stopping the connection is *for*, decided once where the connection is being torn
 * down, for the five reasons a running VPN can be asked to stop.
 */
enum class SessionTeardown {
    /** The user asked for the stop: their answer is what they get. */
    ByHand,

    /** We're redialling the same profile under a fresh generation. Not a journey's end; the
     * tunnel comes right back. */
    ForRedial,

    /** The attempts ran out: held up, not switched off. */
    GaveUp,

    /** The device signed out. */
    SignedOut,

    /** The host closed our access. */
    AccessClosed,
    /**
     * Each flag below is decided by the cause alone, so a new cause must be placed in every rule.
     * A new cause matches none of the equality checks, but it ends the attempt unless it is
     * excluded there.
     */
    ;

    /** Only a stop by hand ends auto-connect. */
    val endsAutoConnect: Boolean get() = this == ByHand

    /** Only giving up puts on-demand back. */
    val putsOnDemandBack: Boolean get() = this == GaveUp

    /** A stop by hand or a sign-out ends the requests still on their way. */
    val endsTheAsksOnTheirWay: Boolean get() = this == ByHand || this == SignedOut

    /** A sign-out or closed access holds on-demand. */
    val holdsOnDemand: Boolean get() = this == SignedOut || this == AccessClosed

    /** After a sign-out there is nobody to write the request to. */
    val writesNoRequest: Boolean get() = this == SignedOut

    /** Every cause but a redial ends the attempt; a redial's tunnel comes right back. */
    val endsTheAttempt: Boolean get() = this != ForRedial
}
