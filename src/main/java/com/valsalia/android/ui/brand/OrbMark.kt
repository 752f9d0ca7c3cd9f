package com.valsalia.android.ui.brand

/**
 * The state the orb draws; every visual property of the orb is a function of
 * this value.
 */
public sealed interface OrbMark {

    /** Disconnected. [hasTarget] tells whether a connect target is chosen. */
    public data class Idle(val hasTarget: Boolean) : OrbMark

    /** A connection is being made, or the button is otherwise busy. */
    public data object Connecting : OrbMark

    /** A disconnect is pending. */
    public data object Disconnecting : OrbMark

    /** Connected. */
    public data object Connected : OrbMark

    /** The last attempt failed. */
    public data object Error : OrbMark
}
