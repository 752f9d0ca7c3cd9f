package com.valsalia.android.tunnel

/** The shape every read-side answer to "may I measure" takes. */
sealed class MeasureAnswer<out T> {
    data class Measured<T>(val session: Long, val result: T) : MeasureAnswer<T>()
    /**
     * Because this extends MeasureAnswer<Nothing>, covariance lets one Refused answer for any
     * result type T.
     */
    data class Refused(
        val why: MeasureRefusal,
        val session: Long? = null,
        val retryAfterMs: Long = 0,
        val offTunnel: OffTunnel? = null,
    ) : MeasureAnswer<Nothing>()
}
