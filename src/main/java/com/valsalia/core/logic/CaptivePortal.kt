package com.valsalia.core.logic

/**
 * Captive-portal detection through a `generate_204` canary: only an exact 204 counts
 * as an open path.
 */
object CaptivePortal {
    /** The canary URL to request. */
    const val canaryURLString = "http://connectivitycheck.gstatic.com/generate_204"

    /** What a canary response means about the path it travelled. */
    enum class CanaryResult {
        /** A 204 came back. */
        Open,
        /** Everything else: any other status, or no answer. */
        Intercepted,
    }

    /**
     * @param httpStatus the HTTP status, or null when no response came back at
     *   all. null is Intercepted.
     */
    fun canaryResult(httpStatus: Int?): CanaryResult =
        if (httpStatus == 204) {
            CanaryResult.Open
        } else {
            // Every other status lands here, including 200 and other 2xx codes or a redirect, and
            // so does a null status when nothing answered.
            CanaryResult.Intercepted
        }
}
