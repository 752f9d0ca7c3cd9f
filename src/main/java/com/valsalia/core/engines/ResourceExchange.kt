package com.valsalia.core.engines

/** An opened exchange: its status and the time each phase took. */
interface ResourceExchange {
    val statusCode: Int
    val timings: ResourceTimings

    /** Ends the exchange and lets its connection go. */
    fun cancel()
}
