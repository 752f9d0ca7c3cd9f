package com.valsalia.android.ui.measure

import com.valsalia.android.tunnel.TunnelFailure
import com.valsalia.core.models.PublicPlace

/** What the public reads witnessed about the exit, named. */
sealed class Witnessed {
    class Place(val place: PublicPlace) : Witnessed()

    /** The request got an HTTP [status] back. */
    class Answered(val status: Int) : Witnessed()

    /** A reason no read can come back on this tunnel. */
    class Off(val why: NotMeasured) : Witnessed()

    /** The last round was interrupted, for the reason [why]. Kept distinct
     * from [Silent]. */
    class Interrupted(val why: String) : Witnessed()

    /** The last round's read came back with nothing: [failure] names why,
     * or is null when no cause is known. */
    class Silent(val failure: TunnelFailure?) : Witnessed()

    /**
     * Only Place and Answered count; Off, Interrupted and Silent all read as carrying nothing.
     */
    val carries: Boolean
        get() = this is Place || this is Answered

    /**
     * The when covers every subclass with no else branch, so a new subclass will not compile until
     * it is given a case here.
     */
    override fun toString(): String =
        when (this) {
            is Place -> "Place($place)"
            is Answered -> "Answered($status)"
            is Silent -> "Silent(${failure?.word})"
            is Off -> "Off($why)"
            is Interrupted -> "Interrupted($why)"
        }
}
