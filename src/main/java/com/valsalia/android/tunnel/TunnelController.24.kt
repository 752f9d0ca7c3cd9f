package com.valsalia.android.tunnel

class TunnelController {

    /**
     * Data class, so two values are equal only when both fields match.
     */
    private data class Where(val country: String, val countryCode: String)
}
